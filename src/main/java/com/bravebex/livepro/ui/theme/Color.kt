package com.bravebex.livepro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Centralised Bravebex colour tokens. Every screen and component pulls values from
 * here so palette tweaks land everywhere at once.
 *
 * Deep near-blacks for surfaces, a blue→violet brand gradient for action
 * states, and a single red for live / error cues. Translucent backings (popup,
 * scrim…) give depth without flat fills.
 */

// — Surfaces, from darkest (app canvas) to lightest (overlays).
val Canvas = Color(0xFF070A14)            // page background
val SurfaceDim = Color(0xFF0B0F1C)        // recessed areas
val Surface = Color(0xFF111726)           // primary panel
val SurfaceElevated = Color(0xFF18203A)   // row chrome, chips
val SurfaceHigh = Color(0xFF222C49)       // overlays, modals

// — Brand. Blue → violet is the main brand gradient (see [Gradients]).
val BrandBlue = Color(0xFF2E6DFF)
val BrandBlueBright = Color(0xFF5B8CFF)   // brighter variant of brand blue
/**
 * Also the theme's primaryContainer, so changing it recolours those containers and the dark end of
 * both gradients.
 */
val BrandIndigo = Color(0xFF15095E)       // deep end stop of the sweep / vertical gradients
val BrandViolet = Color(0xFF8B5CF6)
val BrandVioletSoft = Color(0xFFB794F6)   // light violet

// — Status / semantic.
val LiveRed = Color(0xFFFF3D6E)
val Gold = Color(0xFFFFC53D)
val ReminderGreen = Color(0xFF1F8A5B)
val ReminderGreenText = Color(0xFF7FE0B0)

// — Pop-up / frosted-glass surfaces.
val PopupSurface = Color(0xFF0E1119)
/**
 * Alpha 0xB8 is 184/255, so the backdrop is about 72% opaque and the content behind stays faintly
 * visible.
 */
val PopupScrim = Color(0xB8030408)        // translucent backdrop

// — Text. Secondary carries the metadata; tertiary is reserved for
//   placeholders and very de-emphasised text.
val TextPrimary = Color(0xFFF3F5FC)
val TextSecondary = Color(0xFFAEB7D4)
/**
 * Also the theme's outlineVariant, so dimming placeholder text dims those outlines too.
 */
val TextTertiary = Color(0xFF6B739A)

// — Success / outlines.
val Success = Color(0xFF34D399)
val Outline = Color(0xFF243049)

// — TV focus ring.
val FocusRing = Color(0xFF8FB2FF)
val FocusFill = Color(0x332F6CFF)         // ~20% blue focus tint

// — Selected indicator.
val SelectedFill = Color(0x142F6CFF)      // ~8% blue tint

// — Scrim for posters / thumbnails.
val Scrim = Color(0xE605070E)

// Role aliases for the brand tokens.
val Brand = BrandBlue
/**
 * Aliases share the value, so editing BrandBlueBright moves BrandStrong with it.
 */
val BrandStrong = BrandBlueBright
/**
 * Same value as the theme's error colour, so retinting the accent also retints error states.
 */
val Accent = LiveRed
