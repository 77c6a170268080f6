/*
 * Function object that ignores its argument and always returns null.
 */
package com.brimelix.tucortedo

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
