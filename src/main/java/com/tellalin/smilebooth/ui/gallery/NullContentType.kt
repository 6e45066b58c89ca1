/*
 * Content-type function that ignores its item and always returns null.
 */
package com.tellalin.smilebooth.ui.gallery

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
