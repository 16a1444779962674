/*
 * Lets TV Compose UI react to remote confirm keys and mouse-like pointer clicks as well as
 * ordinary clicks. TvClickableSurface chains activateOnRemoteKey and mouseClickable onto the
 * caller's modifier before handing it to the tv material3 Surface, so one onClick is reachable by
 * key, pointer or the Surface itself. mouseClickable checks once per context whether the device is
 * a television: elsewhere it uses a tap detector, while on TV it filters raw MotionEvents and
 * keeps a pressed flag between down and up. requestFocusSafely turns a failing focus request into
 * a logged false result.
 */
package com.bravebex.livepro.ui.tv

import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.tv.material3.ClickableSurfaceBorder
import androidx.tv.material3.ClickableSurfaceColors
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ClickableSurfaceGlow
import androidx.tv.material3.ClickableSurfaceScale
import androidx.tv.material3.ClickableSurfaceShape
import androidx.tv.material3.Surface
import com.bravebex.livepro.device.isTelevisionDevice

/**
 * Returns true when requestFocus returns normally; only IllegalStateException is caught, logged
 * under tag and turned into false, while other exceptions still propagate.
 */
fun FocusRequester.requestFocusSafely(tag: String = "TvFocus"): Boolean =
    try {
        requestFocus()
        true
    } catch (error: IllegalStateException) {
        Log.d(tag, "focus request failed: ${error.message}")
        false
    }

fun Modifier.activateOnRemoteKey(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    onPreviewKeyEvent { keyEvent ->
        val native = keyEvent.nativeKeyEvent
        // When disabled, every key is left unconsumed so other handlers still see it.
        if (!enabled) return@onPreviewKeyEvent false
        val activationKey = when (native.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> true
            else -> false
        }
        if (!activationKey) return@onPreviewKeyEvent false
        // The click fires only on release, so a held key that repeats ACTION_DOWN never clicks
        // more than once.
        if (native.action == KeyEvent.ACTION_UP) onClick()
        // Down and up of an activation key are both consumed so the pair is not passed on to later
        // key handlers; other actions return false.
        native.action == KeyEvent.ACTION_DOWN || native.action == KeyEvent.ACTION_UP
    }

/**
 * 鼠标 / 触控板 / 触控笔的主键点击。
 *
 * 非电视设备上使用 detectTapGestures 处理点击；
 * 电视设备上通过 pointerInteropFilter 直接处理原始指针事件：主键按下时记录按下状态并
 * 请求焦点（若提供了 focusRequester），主键释放时若之前已按下则触发 onClick。
 */
fun Modifier.mouseClickable(
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val context = LocalContext.current
    // The device check runs once per context instead of on every recomposition.
    val isTv = remember(context) { isTelevisionDevice(context) }
    // Remembered across recompositions so a release can tell whether this element saw the matching
    // press.
    var pressed by remember { mutableStateOf(false) }

    if (!isTv) {
        // detectTapGestures.onTap 处理按下 + 释放。
        if (enabled) {
            // Keyed on onClick so a new lambda restarts the detector rather than leaving it
            // calling the old one.
            this.pointerInput(onClick) {
                detectTapGestures(onTap = { onClick() })
            }
        } else {
            this
        }
    } else {
        // When disabled, or for any event that is not a mouse-like primary press (for example a
        // finger on a touchscreen), false lets the event reach other handlers.
        this.pointerInteropFilter { event ->
            if (!enabled || !isMouseLikePrimaryPress(event)) return@pointerInteropFilter false

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_BUTTON_PRESS -> {
                    pressed = true
                    // 按下时顺带请求焦点（若提供）。
                    focusRequester?.requestFocus()
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_BUTTON_RELEASE -> {
                    // If both a button release and an up arrive after one press, only the first
                    // clicks, because it clears the flag and the second then sees false.
                    val shouldClick = pressed
                    pressed = false
                    if (shouldClick) onClick()
                    shouldClick
                }
                MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                    false
                }
                else -> false
            }
        }
    }
}

/**
 * Only mouse, touchpad and stylus sources qualify.
 */
private fun isMouseLikePrimaryPress(event: MotionEvent): Boolean {
    val source = event.isFromSource(InputDevice.SOURCE_MOUSE) ||
        event.isFromSource(InputDevice.SOURCE_TOUCHPAD) ||
        event.isFromSource(InputDevice.SOURCE_STYLUS)
    if (!source) return false
    return when (event.actionMasked) {
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_UP -> event.buttonState == 0 || event.buttonState and MotionEvent.BUTTON_PRIMARY != 0
        MotionEvent.ACTION_BUTTON_PRESS,
        MotionEvent.ACTION_BUTTON_RELEASE -> event.actionButton == MotionEvent.BUTTON_PRIMARY
        else -> false
    }
}

/**
 * 可点击的 TV Surface：
 * - 基于 `Surface`（tv material3）的可点击版本；
 * - 额外通过 activateOnRemoteKey 处理遥控确认键，通过 mouseClickable 处理鼠标类主键点击。
 */
@Composable
fun TvClickableSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    glow: ClickableSurfaceGlow = ClickableSurfaceDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // focusRequester is null here, so pointer presses on this surface click without asking for
    // focus.
    Surface(
        onClick = onClick,
        modifier = modifier
            .activateOnRemoteKey(enabled = enabled, onClick = onClick)
            .mouseClickable(enabled = enabled, focusRequester = null, onClick = onClick),
        enabled = enabled,
        shape = shape,
        colors = colors,
        scale = scale,
        border = border,
        glow = glow,
        interactionSource = interactionSource,
        content = content,
    )
}
