/*
 * Error type for rejected, malformed or incomplete image-service responses.
 */
package com.tellalin.smilebooth.smileai

class SmileAICloudException(
    message: String
) : IllegalStateException(message)
