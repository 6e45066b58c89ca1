/*
 * Holds descriptive device details: name, model, OS and app versions.
 */
package com.tellalin.smilebooth.account

data class SmileDeviceMetadata(
    val name: String,
    val model: String,
    val osVersion: String,
    val appVersion: String
)
