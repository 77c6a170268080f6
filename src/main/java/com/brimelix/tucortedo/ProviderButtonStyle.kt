/*
 * Colors for a provider button; only borderColor may be null.
 */
package com.brimelix.tucortedo

import androidx.compose.ui.graphics.Color

internal data class ProviderButtonStyle(
    val containerColor: Color,
    val contentColor: Color,
    val borderColor: Color?,
    val iconTint: Color
)
