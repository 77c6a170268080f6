/*
 * Immutable badge value: a string id plus label and detail text.
 */
package com.brimelix.tucortedo.mobile

data class MobileBadge(
    val id: String,
    val label: String,
    val detail: String,
)
