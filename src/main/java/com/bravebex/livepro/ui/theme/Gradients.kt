package com.bravebex.livepro.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand-gradient singleton. Use these instead of constructing `Brush` directly
 * so the gradient character stays consistent.
 *
 *   - [brand]            : Blue → Violet horizontal
 *   - [brandSweep]       : Blue → Violet → Indigo, 3-stop diagonal
 *   - [brandVertical]    : Blue → Indigo top-to-bottom
 *   - [selectedBar]      : vertical accent strip on selected tiles
 */
object Gradients {
    /**
     * Custom getters build a new Brush on every read; hold it in a local if it is read repeatedly.
     */
    val brand: Brush get() = Brush.horizontalGradient(
        colors = listOf(BrandBlue, BrandViolet),
    )
    /**
     * With no start or end, linearGradient runs from the top-left toward the bottom-right.
     */
    val brandSweep: Brush get() = Brush.linearGradient(
        colors = listOf(BrandBlue, BrandViolet, BrandIndigo),
    )
    val brandVertical: Brush get() = Brush.verticalGradient(
        colors = listOf(BrandBlue, BrandIndigo),
    )

    /**
     * Literal colours, so palette token edits don't reach this strip.
     */
    val selectedBar: Brush get() = Brush.verticalGradient(
        colors = listOf(Color(0xFF3B7BFF), Color(0xFF8B3DF0)),
    )
}
