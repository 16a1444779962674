/*
 * Compose modifiers for TV remote (D-pad) focus. tvFocusFrame turns a focused flag into an
 * animated scale, fill and border. tvClickable keeps its own focus state from onFocusChanged,
 * passes it to tvFocusFrame, then adds click handling with no ripple. tvFocusReporter only
 * forwards focus changes and draws nothing, so the item keeps its own look.
 */
package com.bravebex.livepro.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.focusFill
import com.bravebex.livepro.ui.theme.focusRing

/**
 * Cadre de focus TV : agrandissement, fond et bordure animés quand l'élément
 * a le focus D-pad (`focused`).
 */
@Composable
fun Modifier.tvFocusFrame(
    focused: Boolean,
    shape: Shape = Dimens.shapeMd,
    scale: Float = Dimens.FocusScaleCard,
    ringColor: Color = focusRing,
    glowColor: Color = brandBlue
): Modifier {
    // Focus TV = échelle + fond + bordure, animés sur 180 ms.
    val effScale = if (focused) scale else 1f
    // Scale moves between 1 and `scale` over 180 ms. With a scale of 1.1, gaining focus goes 1.0 →
    // 1.1 and losing it returns to 1.0.
    val scaleAnim = animateFloatAsState(
        targetValue = effScale,
        animationSpec = tween(180),
        label = "tvScale"
    )
    // The border is always applied. When unfocused it is drawn transparent, so only its color
    // animates, not its presence.
    val borderAnim = animateColorAsState(
        targetValue = if (focused) ringColor else Color.Transparent,
        animationSpec = tween(180),
        label = "tvRing"
    )
    // The fill color always comes from the theme's focusFill, not from a parameter.
    val fillAnim = animateColorAsState(
        targetValue = if (focused) focusFill else Color.Transparent,
        animationSpec = tween(180),
        label = "tvFill"
    )
    // Scaling in graphicsLayer changes only drawing, not the measured size, so neighbours are not
    // pushed. The background and border come after the layer, so they scale with it.
    return this
        .graphicsLayer {
            // The animated value is read inside the layer block, so each frame updates the layer.
            scaleX = scaleAnim.value
            scaleY = scaleAnim.value
        }
        .background(fillAnim.value, shape)
        .border(Dimens.focusRingWidth, borderAnim.value, shape)
}

/**
 * Variante `Modifier.clickable` qui prend aussi compte du focus TV.
 * Combine clickable tactile + bordure TV. Supporte focusRequester
 * optionnel pour la navigation D-pad.
 * `onLongClick` ajoute un combinedClickable.
 */
@Composable
fun Modifier.tvClickable(
    enabled: Boolean = true,
    shape: Shape = Dimens.shapeMd,
    scale: Float = Dimens.FocusScaleCard,
    ringColor: Color = focusRing,
    glowColor: Color = brandBlue,
    focusRequester: FocusRequester? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
): Modifier {
    // Starts false for each call site and changes only through the onFocusChanged callback below.
    var focused by remember { mutableStateOf(false) }
    // Remembered and passed to either clickable variant, so it survives when onLongClick switches
    // between null and non-null.
    val interactionSource = remember { MutableInteractionSource() }
    // The focusRequester is attached before onFocusChanged, then the frame, then the clip, then
    // the click. Clipping after the frame clips the click area and content, while the frame
    // already draws with `shape`.
    return this
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { state ->
            focused = state.isFocused
            // Called after the local state is updated, with the same value.
            onFocusChanged?.invoke(state.isFocused)
        }
        .tvFocusFrame(focused, shape, scale, ringColor, glowColor)
        .clip(shape)
        .then(
            if (onLongClick != null) {
                // With indication null there is no ripple, so focus feedback comes only from the
                // frame.
                Modifier.combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onLongClick = onLongClick,
                    onClick = onClick
                )
            } else {
                // Without onLongClick, a plain clickable is enough.
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick
                )
            }
        )
}

/**
 * Variante zero-chrome pour les items qui doivent GARDER leur fond/shape original
 * au lieu d'imposer un nouveau background.
 * Notifie simplement l'état de focus au parent via `onFocusChanged`.
 */
@Composable
fun Modifier.tvFocusReporter(
    focusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit
): Modifier = this
    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
    .onFocusChanged { state -> onFocusChanged(state.isFocused) }
