/*
 * Three required colors for a status chip: fill, border and content.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.graphics.Color

internal data class StatusChipPalette(
    val container: Color,
    val border: Color,
    val content: Color
)
