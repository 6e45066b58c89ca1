/*
 * Base composite look, where MINI_POLAROID adds a faint rounded border frame.
 */
package com.tellalin.smilebooth.composer

enum class BaseCompositeStyle {
    PLAIN,
    MINI_POLAROID
}
