package com.bravebex.livepro.ui.theme

// Lower-case spellings of the colour and dimension tokens, as the screens and components use them.
val canvas get() = Canvas
val surfaceElevated get() = SurfaceElevated
val surfaceHigh get() = SurfaceHigh
val brand get() = Brand
val brandBlue get() = BrandBlue
val brandBlueBright get() = BrandBlueBright
val liveRed get() = LiveRed
val gold get() = Gold
val textPrimary get() = TextPrimary
val textSecondary get() = TextSecondary
val textTertiary get() = TextTertiary
val outline get() = Outline
val focusRing get() = FocusRing
val focusFill get() = FocusFill

