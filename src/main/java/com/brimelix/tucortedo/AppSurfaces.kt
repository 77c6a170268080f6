/*
 * The app's shared surfaces, read from the active TuCorteDO theme: the screen background brush,
 * section and history card containers, and switch colours.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.brimelix.tucortedo.ui.theme.BgDarkBottom
import com.brimelix.tucortedo.ui.theme.BgDarkTop
import com.brimelix.tucortedo.ui.theme.BgLightBottom
import com.brimelix.tucortedo.ui.theme.BgLightTop

@Composable
private fun isDarkSurface(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

@Composable
fun appBackgroundBrush(): Brush =
    if (isDarkSurface()) Brush.verticalGradient(listOf(BgDarkTop, BgDarkBottom))
    else Brush.verticalGradient(listOf(BgLightTop, BgLightBottom))

@Composable
fun appSectionCardContainerColor(): Color = MaterialTheme.colorScheme.surface

@Composable
fun appointmentHistoryCardContainerColor(): Color = MaterialTheme.colorScheme.surfaceVariant

@Composable
fun appSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
    checkedTrackColor = MaterialTheme.colorScheme.primary,
)
