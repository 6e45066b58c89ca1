package com.tellalin.smilebooth.events.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Serializer for a whole list, reusing the per-event serializer for each element.
 */
fun getPhotoboothEventListSerializer(): KSerializer<List<PhotoboothEvent>> =
    ListSerializer(PhotoboothEvent.serializer())
