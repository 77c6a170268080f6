/*
 * Top-level Compose colors for the app theme, all immutable vals built with Color's 0xAARRGGBB
 * form. A base palette comes first, and the light and dark tokens below mostly alias palette
 * entries or earlier tokens. Aliases share the same Color value, so editing one palette entry
 * changes every token that points to it. Status colors come as Bg, Border and Ink triples, with
 * each light name matched by a Dark-suffixed twin.
 */
package com.brimelix.tucortedo.ui.theme

import androidx.compose.ui.graphics.Color

// ── Paleta base ──────────────────────────────────────────────────────────────
val Obsidian     = Color(0xFF10100F)   // negro profundo
val Charcoal     = Color(0xFF1B1917)   // superficie oscura
val Espresso     = Color(0xFF2A221B)   // marrón muy oscuro
val Bone         = Color(0xFFF5F1E8)   // blanco marfil cálido
val Sand         = Color(0xFFD7C7AE)   // beige arena
val Gold         = Color(0xFFD4AF37)   // dorado
val GoldDeep     = Color(0xFF9D7A21)   // mostaza oscuro
val Oxblood      = Color(0xFF6A2226)   // rojo sangre de buey
val Copper       = Color(0xFF8C5A3C)   // cobre
val Ash          = Color(0xFF8B857D)   // gris cálido muted

// ── Tokens de marca en light mode (descendientes de la paleta) ───────────────
val Brand        = Color(0xFF765A15)   // dorado oscuro
val BrandStrong  = Color(0xFF62490F)   // más oscuro que Brand
/**
 * BrandAccent and BrandDo both alias Oxblood, so recoloring Oxblood moves both brand tokens at
 * once.
 */
val BrandAccent  = Oxblood
val Accent       = Color(0xFFF3EFE6)   // claro cálido
val BrandDo      = Oxblood
val Badge        = Color(0xFF8E2E35)

// Texto y neutros
val Ink          = Color(0xFF1E282E)
val Muted        = Color(0xFF555E61)
val Card         = Color(0xFFFFFFFF)
val Background   = Color(0xFFF8F6F1)
val Line         = Color(0xFFDCD6CA)
val Inline       = Color(0xFFF4F0E7)

// Orbes de fondo — toques muy suaves
val BgSpotA      = Color(0xFFEEF4FF)
val BgSpotB      = Color(0xFFF7F3E9)
val BgSpotC      = Color(0xFFEAF5F0)

// === Color por status de la app ============================================
// Paleta clara (light mode)
val StatusBookedBg          = Color(0xFFF9F4E3)
val StatusBookedBorder      = Color(0xFFE4D2A0)
val StatusBookedInk         = Color(0xFF73540F)

val StatusInProgressBg      = Color(0xFFFAECEF)
val StatusInProgressBorder  = Color(0xFFE7BBC1)
val StatusInProgressInk     = Color(0xFF7A2D33)

val StatusCompletedBg       = Color(0xFFEAF6EE)
val StatusCompletedBorder   = Color(0xFFBFDCC8)
val StatusCompletedInk      = Color(0xFF2F6743)

val StatusExpiredBg         = Color(0xFFFBF0E2)
val StatusExpiredBorder     = Color(0xFFE9C796)
val StatusExpiredInk        = Color(0xFF81561E)

val StatusCancelledBg       = Color(0xFFF9EAED)
val StatusCancelledBorder   = Color(0xFFE7BCC2)
val StatusCancelledInk      = Color(0xFF7C2D34)

/**
 * Active repeats Completed's three literals rather than aliasing them, so changing one status
 * leaves the other unchanged.
 */
val StatusActiveBg          = Color(0xFFEAF6EE)
val StatusActiveBorder      = Color(0xFFBFDCC8)
val StatusActiveInk         = Color(0xFF2F6743)

val StatusInactiveBg        = Color(0xFFEEF2F7)
val StatusInactiveBorder    = Color(0xFFD3DBE6)
val StatusInactiveInk       = Color(0xFF5E6774)

// Paleta oscura (dark mode)
val StatusBookedBgDark         = Color(0xFF332A16)
val StatusBookedBorderDark     = Color(0xFF5C4A22)
val StatusBookedInkDark        = Color(0xFFE0C777)

val StatusInProgressBgDark     = Color(0xFF382124)
val StatusInProgressBorderDark = Color(0xFF5E353A)
val StatusInProgressInkDark    = Color(0xFFE1B8BE)

val StatusCompletedBgDark      = Color(0xFF203226)
val StatusCompletedBorderDark  = Color(0xFF365440)
val StatusCompletedInkDark     = Color(0xFFA6D0B2)
val StatusExpiredBgDark        = Color(0xFF3A2A17)
val StatusExpiredBorderDark    = Color(0xFF6A4B24)
val StatusExpiredInkDark       = Color(0xFFF2C889)

val StatusCancelledBgDark      = Color(0xFF3A2023)
val StatusCancelledBorderDark  = Color(0xFF6A3439)
val StatusCancelledInkDark     = Color(0xFFF0B0B6)

/**
 * As in light mode, Active duplicates Completed's values as separate literals.
 */
val StatusActiveBgDark         = Color(0xFF203226)
val StatusActiveBorderDark     = Color(0xFF365440)
val StatusActiveInkDark        = Color(0xFFA6D0B2)

val StatusInactiveBgDark       = Color(0xFF2B2520)
val StatusInactiveBorderDark   = Color(0xFF453C34)
val StatusInactiveInkDark      = Color(0xFFBFB4A5)

// Semánticos
val Danger       = Color(0xFF9F3640)
val DangerBg     = Color(0xFFF8E9EC)
val Success      = Color(0xFF2E6A44)
val SuccessBg    = Color(0xFFE9F5EC)

// ── Light mode ───────────────────────────────────────────────────────────────
val BgLight      = Background
val CardLight    = Card
val InkLight     = Ink
val MutedLight   = Muted
val LineLight    = Line
val BrandLight     = Brand
val BrandStrongLight = BrandStrong
val AccentLight    = Accent
val InlineLight    = Inline
val DangerLight  = Danger
val DangerBgLight = DangerBg
val SuccessLight = Success
val SuccessBgLight = SuccessBg
/**
 * Top and bottom both resolve to Background, so this pair yields one flat color rather than two
 * shades.
 */
val BgLightTop   = Background
val BgLightBottom= Background

// ── Dark mode ────────────────────────────────────────────────────────────────
val BgDark       = Obsidian
val CardDark     = Charcoal
val InkDark      = Bone
val MutedDark    = Color(0xFFC4B69F)
val LineDark     = Color(0xFF3A332D)
/**
 * The Menu tokens without a Dark suffix alias light-side values (Muted, Brand, Bone), even though
 * they sit in this section.
 */
val MenuMuted    = Muted
/**
 * The alpha byte 0xF0 is 240 of 255, so this menu fill is about 94 percent opaque and lets a
 * little of what lies behind show through.
 */
val MenuBg       = Color(0xF0F5F8FD)
val MenuSelectedBg   = Brand
val MenuSelectedText = Bone
val MenuMutedDark    = MutedDark
/**
 * The alpha byte 0xD9 is 217 of 255, so the dark menu fill is about 85 percent opaque, more
 * see-through than the light one.
 */
val MenuBgDark       = Color(0xD9161412)
val MenuSelectedBgDark = GoldDeep
val BrandDark    = Gold
val BrandStrongDark = Color(0xFFE0C27A)
val BrandAccentDark = Color(0xFFD98A8E)
val AccentDark   = Espresso
val InlineDark   = Color(0xFF241F19)
val DangerDark   = Color(0xFFF0B3B9)
val DangerBgDark = Color(0xFF47272A)
val SuccessDark  = Color(0xFF9FD5B0)
val SuccessBgDark= Color(0xFF233427)
/**
 * Both ends resolve through BgDark to Obsidian, so the dark pair is also a single flat color.
 */
val BgDarkTop    = BgDark
val BgDarkBottom = BgDark

// ── Login ────────────────────────────────────────────────────────────────────
// Fondo del badge del logo en login.
val LoginLogoBadgeBgLight = Color(0xF5FFFFFF)
val LoginLogoBadgeBgDark  = Color(0xFF64533D)
