/*
 * Fixed encoding constants for the strip loop video.
 */
package com.tellalin.smilebooth.striploop

object StripLoopVideoProfile {
    const val FPS: Int = 3
    const val DURATION_MILLIS: Long = 4_000L
    const val WIDTH: Int = 720
    const val HEIGHT: Int = 1_280
    const val BITRATE: Int = 3_000_000

    /**
     * Twelve frame indices; at 3 fps they fill exactly 4,000 ms.
     */
    val sequence: List<Int> = buildList {
        repeat(3) {
            add(0)
            add(1)
            add(2)
            add(1)
        }
    }
}
