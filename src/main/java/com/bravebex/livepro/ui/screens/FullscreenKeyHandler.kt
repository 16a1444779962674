/*
 * Handles key presses on the fullscreen player and acts only on key-down events. Channel and
 * up/down keys switch channels, media keys toggle play or pause, and Center or Enter moves from
 * hidden controls to shown controls to the open channel list. While the channel list is open,
 * every key is returned as not consumed so the list can handle it. Each handled key increments
 * bannerTick, so observers see a new value even when showControls was already true.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

internal class FullscreenKeyHandler(
    private val onNextChannel: () -> Unit,
    private val onPrevChannel: () -> Unit,
    private val hasAudioOrSubs: Boolean,
    private val exoPlayer: ExoPlayer,
    private val showChannelList: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val bannerTick: MutableState<Int>,
    private val trackChipFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        if (showChannelList.value) return false
        return when (e.key) {
            Key.ChannelUp -> { onNextChannel(); showControls.value = true; bannerTick.value++; true }
            Key.ChannelDown -> { onPrevChannel(); showControls.value = true; bannerTick.value++; true }
            Key.DirectionUp -> { onPrevChannel(); showControls.value = true; bannerTick.value++; true }
            Key.DirectionDown -> { onNextChannel(); showControls.value = true; bannerTick.value++; true }
            // Right is consumed only when the controls are shown and audio or subtitle tracks
            // exist. runCatching stops requestFocus from throwing out of the handler when the
            // FocusRequester is not attached to anything.
            Key.DirectionRight -> if (showControls.value && hasAudioOrSubs) { bannerTick.value++; runCatching { trackChipFocus.requestFocus() }; true } else false
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                showControls.value = true; bannerTick.value++; true
            }
            Key.DirectionCenter, Key.Enter -> {
                if (showControls.value) { showControls.value = false; showChannelList.value = true }
                else { showControls.value = true; bannerTick.value++ }
                true
            }
            else -> false
        }
    }
}
