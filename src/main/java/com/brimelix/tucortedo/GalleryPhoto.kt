/*
 * Identifies one gallery photo by numeric id and category.
 */
package com.brimelix.tucortedo

internal data class GalleryPhoto(val id: Int, val category: String)
