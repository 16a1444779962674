// Stand-in for the clickable Surface of androidx.tv:tv-material3, which no registry here serves: only
// the members ui/tv/TvSurface.kt calls, built on Compose foundation. The surface is focusable and
// clickable, and its shape, colours, border, scale and glow follow focus and press.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * These holders keep only normal, focused and pressed values, while the library's classes also
 * carry disabled and focused-disabled values, so a disabled surface here takes the normal shape,
 * border, scale and glow.
 */
class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)
class ClickableSurfaceColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
    val pressedContainerColor: Color, val pressedContentColor: Color,
    val disabledContainerColor: Color, val disabledContentColor: Color,
)
class ClickableSurfaceBorder(val border: BorderStroke?, val focusedBorder: BorderStroke?, val pressedBorder: BorderStroke?)
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)
class Glow(val elevationColor: Color, val elevation: Dp)
class ClickableSurfaceGlow(val glow: Glow?, val focusedGlow: Glow?, val pressedGlow: Glow?)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape, pressedShape: Shape = shape) =
        ClickableSurfaceShape(shape, focusedShape, pressedShape)

    /**
     * These defaults read the Compose Material3 theme, whereas the library reads its own
     * tv-material3 MaterialTheme.
     */
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.4f),
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor)

    fun border(border: BorderStroke? = null, focusedBorder: BorderStroke? = border, pressedBorder: BorderStroke? = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun glow(glow: Glow? = null, focusedGlow: Glow? = glow, pressedGlow: Glow? = glow) =
        ClickableSurfaceGlow(glow, focusedGlow, pressedGlow)
}

/**
 * Unlike the library's Surface, this one has no onLongClick or tonalElevation parameter.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    glow: ClickableSurfaceGlow = ClickableSurfaceDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    fun <T> pick(normal: T, focus: T, press: T) = if (pressed) press else if (focused) focus else normal
    val s = pick(shape.shape, shape.focusedShape, shape.pressedShape)
    val container = if (!enabled) colors.disabledContainerColor else pick(colors.containerColor, colors.focusedContainerColor, colors.pressedContainerColor)
    val contentColor = if (!enabled) colors.disabledContentColor else pick(colors.contentColor, colors.focusedContentColor, colors.pressedContentColor)
    val b = pick(border.border, border.focusedBorder, border.pressedBorder)
    val g = pick(glow.glow, glow.focusedGlow, glow.pressedGlow)
    Box(
        modifier
            .scale(pick(scale.scale, scale.focusedScale, scale.pressedScale))
            .then(if (g != null) Modifier.shadow(g.elevation, s, ambientColor = g.elevationColor, spotColor = g.elevationColor) else Modifier)
            .then(if (b != null) Modifier.border(b, s) else Modifier)
            .clip(s)
            .background(container, s)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .focusable(enabled, source),
        propagateMinConstraints = true,
    ) {
        // The content colour goes through Compose Material3's LocalContentColor, not
        // tv-material3's own LocalContentColor, so library components inside do not see it.
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
