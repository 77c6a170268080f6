/*
 * Pairs a text label with a vector icon and an id for one bottom navigation entry.
 */
package com.brimelix.tucortedo.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItemUi(
    val id: String,
    val label: String,
    val icon: ImageVector
)
