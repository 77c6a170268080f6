/*
 * Sets a fixed spacing scale in dp, where each step is a multiple of four.
 */
package com.brimelix.tucortedo.ui.components

import androidx.compose.ui.unit.dp

object BarberSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
