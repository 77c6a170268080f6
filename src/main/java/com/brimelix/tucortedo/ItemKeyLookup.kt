/*
 * Maps a list index to the key derived from that item.
 */
package com.brimelix.tucortedo

class ItemKeyLookup<T : Any>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
