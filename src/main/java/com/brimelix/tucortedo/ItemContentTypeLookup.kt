/*
 * Maps a list index to the content type derived from that item.
 */
package com.brimelix.tucortedo

class ItemContentTypeLookup<T : Any>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
