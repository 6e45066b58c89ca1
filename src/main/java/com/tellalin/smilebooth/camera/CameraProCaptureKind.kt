/*
 * Tells the service whether settings target photo or video capture.
 */
package com.tellalin.smilebooth.camera

enum class CameraProCaptureKind { PHOTO, VIDEO }
