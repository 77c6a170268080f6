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
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dynamic color is not applied: every branch resolves to the fixed brand palette.

private val DarkColorScheme = darkColorScheme(
    primary = BrandDark,
    onPrimary = Obsidian,
    primaryContainer = AccentDark,
    onPrimaryContainer = InkDark,
    secondary = BrandAccentDark,
    onSecondary = Obsidian,
    secondaryContainer = InlineDark,
    onSecondaryContainer = InkDark,
    tertiary = SuccessDark,
    onTertiary = Obsidian,
    tertiaryContainer = SuccessBgDark,
    onTertiaryContainer = SuccessDark,
    background = BgDark,
    onBackground = InkDark,
    surface = CardDark,
    onSurface = InkDark,
    surfaceVariant = InlineDark,
    onSurfaceVariant = MutedDark,
    surfaceTint = CardDark,
    error = DangerDark,
    onError = Obsidian,
    errorContainer = DangerBgDark,
    onErrorContainer = DangerDark,
    outline = LineDark,
    outlineVariant = LineDark.copy(alpha = 0.7f),
    scrim = Color(0xB3000000),
)

/**
 * Mirrors the dark scheme role for role. On-colors use bone or pure white instead of obsidian, and
 * the scrim's alpha byte is 0x73 rather than 0xB3, so overlays dim the screen less.
 */
private val LightColorScheme = lightColorScheme(
    primary = Brand,
    onPrimary = Bone,
    primaryContainer = Accent,
    onPrimaryContainer = Ink,
    secondary = BrandAccent,
    onSecondary = Bone,
    secondaryContainer = Inline,
    onSecondaryContainer = Ink,
    tertiary = Success,
    onTertiary = Color.White,
    tertiaryContainer = SuccessBg,
    onTertiaryContainer = Success,
    background = Background,
    onBackground = Ink,
    surface = Card,
    onSurface = Ink,
    surfaceVariant = Inline,
    onSurfaceVariant = Muted,
    surfaceTint = Card,
    error = Danger,
    onError = Color.White,
    errorContainer = DangerBg,
    onErrorContainer = Danger,
    outline = Line,
    outlineVariant = Line.copy(alpha = 0.75f),
    scrim = Color(0x73000000),
)

// Material's default type scale.
private val typography = Typography()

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
