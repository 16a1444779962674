package com.bravebex.livepro.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing + size tokens. TV overscan margins are wider than phone margins so
 * focusable geometry doesn't clip on older sets.
 */
object Dimens {
    // Screen margins. TV uses the overscan-safe pair (48dp horizontal,
    // 27dp vertical); phones use a tight 18dp / 14dp. Pick via
    // `screenH(isTv)` / `screenV(isTv)` rather than handcrafting paddings.
    val OverscanH = 48.dp
    val OverscanV = 27.dp
    val PhoneMarginH = 18.dp
    val PhoneMarginV = 14.dp

    fun screenH(isTv: Boolean): Dp = if (isTv) OverscanH else PhoneMarginH
    fun screenV(isTv: Boolean): Dp = if (isTv) OverscanV else PhoneMarginV

    // Spacing scale
    val SectionGap = 28.dp
    val RowGap = 14.dp
    val CardGap = 14.dp
    val ItemGap = 8.dp

    // Focus geometry
    val FocusRingWidth = 2.5.dp
    val FocusGlow = 20.dp
    /**
     * On a 132dp poster, 1.05 adds 6.6dp of width (3.3dp per side), which stays inside the 14dp
     * CardGap.
     */
    const val FocusScaleCard = 1.05f
    const val FocusScaleButton = 1.06f
    const val FocusScaleTile = 1.08f

    // Radius scale
    val RadiusSm = 8.dp
    val RadiusMd = 12.dp
    val RadiusLg = 18.dp
    val RadiusXl = 24.dp
    /**
     * RoundedCornerShape clamps each corner to half the shorter side, so 999dp gives full pill
     * ends at any component height.
     */
    val RadiusPill = 999.dp

    val ShapeSm = RoundedCornerShape(RadiusSm)
    val ShapeMd = RoundedCornerShape(RadiusMd)
    val ShapeLg = RoundedCornerShape(RadiusLg)
    val ShapePill = RoundedCornerShape(RadiusPill)

    // Cards / posters
    val PosterW = 132.dp
    /**
     * 198 = 132 × 1.5, a 2:3 portrait poster.
     */
    val PosterH = 198.dp
    val LandscapeW = 248.dp
    /**
     * 248 / 140 ≈ 1.77, close to 16:9.
     */
    val LandscapeH = 140.dp

    // Lower-case spellings, as the screens and components use them.
    @get:JvmName("overscanHLc") val overscanH get() = OverscanH
    @get:JvmName("overscanVLc") val overscanV get() = OverscanV
    @get:JvmName("focusRingWidthLc") val focusRingWidth get() = FocusRingWidth
    @get:JvmName("radiusXlLc") val radiusXl get() = RadiusXl
    @get:JvmName("shapeMdLc") val shapeMd get() = ShapeMd
    @get:JvmName("shapeLgLc") val shapeLg get() = ShapeLg
    @get:JvmName("shapePillLc") val shapePill get() = ShapePill
    @get:JvmName("landscapeWLc") val landscapeW get() = LandscapeW
}
