/*
 * Describes one menu entry; description defaults to empty and icon to null.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MenuOption(
    val id: String,
    val label: String,
    val description: String = "",
    val icon: ImageVector? = null,
)
