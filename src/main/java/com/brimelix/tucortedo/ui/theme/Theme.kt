/*
 * Builds the app's Material 3 theme from two fixed color schemes, a shape scale and a typography,
 * and wraps Compose content in MaterialTheme. Palette values such as brand, ink and obsidian are
 * mapped here onto Material color roles. TuCorteDOTheme picks the dark or light scheme from its
 * darkTheme flag, which defaults to the system setting. It then passes that scheme, AppShapes and
 * typography to MaterialTheme, so every composable inside content reads them through
 * MaterialTheme.
 */
package com.brimelix.tucortedo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dynamic color is not applied: every branch resolves to the fixed brand palette.

private val DarkColorScheme = darkColorScheme(
    primary = brandDark,
    onPrimary = obsidian,
    primaryContainer = accentDark,
    onPrimaryContainer = inkDark,
    secondary = brandAccentDark,
    onSecondary = obsidian,
    secondaryContainer = inlineDark,
    onSecondaryContainer = inkDark,
    tertiary = successDark,
    onTertiary = obsidian,
    tertiaryContainer = successBgDark,
    onTertiaryContainer = successDark,
    background = bgDark,
    onBackground = inkDark,
    surface = cardDark,
    onSurface = inkDark,
    surfaceVariant = inlineDark,
    onSurfaceVariant = mutedDark,
    surfaceTint = cardDark,
    error = dangerDark,
    onError = obsidian,
    errorContainer = dangerBgDark,
    onErrorContainer = dangerDark,
    outline = lineDark,
    outlineVariant = lineDark.copy(alpha = 0.7f),
    scrim = Color(0xB3000000),
)

/**
 * Mirrors the dark scheme role for role. On-colors use bone or pure white instead of obsidian, and
 * the scrim's alpha byte is 0x73 rather than 0xB3, so overlays dim the screen less.
 */
private val LightColorScheme = lightColorScheme(
    primary = brand,
    onPrimary = bone,
    primaryContainer = accent,
    onPrimaryContainer = ink,
    secondary = brandAccent,
    onSecondary = bone,
    secondaryContainer = inline,
    onSecondaryContainer = ink,
    tertiary = success,
    onTertiary = Color.White,
    tertiaryContainer = successBg,
    onTertiaryContainer = success,
    background = background,
    onBackground = ink,
    surface = card,
    onSurface = ink,
    surfaceVariant = inline,
    onSurfaceVariant = muted,
    surfaceTint = card,
    error = danger,
    onError = Color.White,
    errorContainer = dangerBg,
    onErrorContainer = danger,
    outline = line,
    outlineVariant = line.copy(alpha = 0.75f),
    scrim = Color(0x73000000),
)

// Medium, clearly readable radii.
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(14.dp),
)

/**
 * The caller can pass darkTheme to force a mode; otherwise it follows the system. Everything drawn
 * in content inherits the colors, shapes and type set below.
 */
@Composable
fun TuCorteDOTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The result depends only on darkTheme. For example, darkTheme = true gives DarkColorScheme
    // and false gives LightColorScheme, with either value of dynamicColor.
    val colorScheme = when {
        dynamicColor && darkTheme -> DarkColorScheme
        dynamicColor -> LightColorScheme
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // The shape scale runs from 4.dp to 14.dp, so components asking for extraSmall up to
    // extraLarge get progressively rounder corners.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        typography = typography,
        content = content,
    )
}
