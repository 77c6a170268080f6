/*
 * Groups directory suggestions into three string lists: barber names, shop names and quick
 * entries.
 */
package com.brimelix.tucortedo.mobile

data class MobileBarberDirectorySuggestions(
    val barberNames: List<String>,
    val shopNames: List<String>,
    val quick: List<String>
)
