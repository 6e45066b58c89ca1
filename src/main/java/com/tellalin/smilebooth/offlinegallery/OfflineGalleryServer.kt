package com.tellalin.smilebooth.offlinegallery

/**
 * This log tag is private to this file.
 */
private const val TAG = "SmileOfflineGallery"
