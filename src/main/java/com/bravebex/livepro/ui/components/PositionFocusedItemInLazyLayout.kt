package com.bravebex.livepro.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/**
 * Lazy lists and grids inside [content] scroll the D-pad-focused item so that its leading edge sits
 * at [parentFraction] of the viewport (or as far as fits the item), instead of at the nearest edge.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PositionFocusedItemInLazyLayout(parentFraction: Float = 0.3f, content: @Composable () -> Unit) {
    val spec = remember(parentFraction) {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                val target = parentFraction * containerSize
                // An item that would not fit below the target is aligned to the trailing edge.
                val leadingEdge = if (size <= containerSize && containerSize - target < size) containerSize - size else target
                return offset - leadingEdge
            }
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}
