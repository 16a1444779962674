package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Handles D-pad and media-key events for the player screen.
 *
 * [invoke] is called by [onKeyEvent] for every key event; only key-down
 * events are handled. Returns `true` when the event was consumed, `false`
 * to let it propagate.
 *
 * Seeking is passed as a lambda so this class stays free of suspend or
 * coroutine dependencies.
 */
internal class PlayerKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val isVod: Boolean,
    private val doSeek: (deltaMs: Long) -> Unit,
    private val hasNextEpisode: Boolean,
    private val hasPrevEpisode: Boolean,
    private val showSubtitleStyleEditor: MutableState<Boolean>,
    private val resumePromptMs: MutableState<Long?>,
    private val showControls: MutableState<Boolean>,
    private val autoHideTrigger: MutableState<Long>,
    private val seekStepMs: MutableState<Long>,
    private val epIndex: MutableIntState,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is passed on; a held key repeats as KeyDown, so each repeat seeks or toggles
        // again.
        if (event.type != KeyEventType.KeyDown) return false
        // While the subtitle editor or resume prompt is open, every key is left to them.
        if (showSubtitleStyleEditor.value || resumePromptMs.value != null) return false
        // Any key-down restarts the auto-hide timer while controls are visible, even keys not
        // handled below.
        if (showControls.value) autoHideTrigger.value = System.currentTimeMillis()

        return when (event.key) {
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                // Toggles on current state whichever of the three keys came in, so MediaPlay while
                // playing pauses.
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                showControls.value = true
                true
            }
            Key.MediaFastForward -> {
                if (isVod) {
                    doSeek(seekStepMs.value)
                    true
                } else {
                    // On live streams the seek keys are not consumed.
                    false
                }
            }
            Key.MediaRewind -> {
                if (isVod) {
                    doSeek(-seekStepMs.value)
                    true
                } else {
                    false
                }
            }
            Key.MediaNext -> {
                if (hasNextEpisode) {
                    epIndex.intValue = epIndex.intValue + 1
                    showControls.value = true
                    true
                } else {
                    false
                }
            }
            Key.MediaPrevious -> {
                if (hasPrevEpisode) {
                    epIndex.intValue = epIndex.intValue - 1
                    showControls.value = true
                    true
                } else {
                    false
                }
            }
            // D-pad / enter: if the overlay controls are hidden, wake them
            // and consume the event.
            Key.DirectionLeft, Key.DirectionRight,
            Key.DirectionUp,   Key.DirectionDown,
            Key.DirectionCenter, Key.Enter -> {
                // The first press only wakes the controls; once shown, keys return false so
                // focused controls get them.
                if (!showControls.value) {
                    showControls.value = true
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
