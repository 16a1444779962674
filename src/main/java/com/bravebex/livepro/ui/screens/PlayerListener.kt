package com.bravebex.livepro.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.device.DeviceCapabilities
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.ui.components.PlaybackError

/**
 * [Player.Listener] that drives all playback-state UI updates for the
 * player screen by writing into the Compose state holders passed in.
 */
internal class PlayerListener(
    // Callbacks
    private val onFirstReadyState: State<() -> Unit>,
    private val canAdvanceNextEpisode: State<Boolean>,
    // Playback state holders
    private val isBufferingState: MutableState<Boolean>,
    private val isReconnectingState: MutableState<Boolean>,
    private val retryAttemptState: MutableState<Int>,
    private val firstReadyFiredState: MutableState<Boolean>,
    private val epIndexState: MutableIntState,
    // Side-effect targets (Compose state)
    private val isPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val videoWidthState: MutableState<Int>,
    private val videoHeightState: MutableState<Int>,
    private val videoFpsState: MutableState<Float>,
    private val hdrLabelState: MutableState<String>,
    private val playbackErrorState: MutableState<PlaybackError?>,
    private val reconnectAttemptState: MutableState<Int>,
    private val context: Context,
    private val audioTracksState: MutableState<List<TrackOption>>,
    private val subtitleTracksState: MutableState<List<TrackOption>>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // isBuffering stays true while the player is stopped or not yet prepared, not only while
        // loading.
        isBufferingState.value =
            playbackState == Player.STATE_BUFFERING ||
            playbackState == Player.STATE_IDLE
        // Reaching READY ends any reconnect in progress and resets the retry count for the next
        // failure.
        if (playbackState == Player.STATE_READY) {
            isReconnectingState.value = false
            retryAttemptState.value = 0
            // The flag makes onFirstReady run at most once for as long as firstReadyFiredState
            // stays true.
            if (!firstReadyFiredState.value) {
                firstReadyFiredState.value = true
                onFirstReadyState.value()
            }
        }
        // When advancing is not allowed, ENDED leaves the episode index unchanged.
        if (playbackState == Player.STATE_ENDED && canAdvanceNextEpisode.value) {
            epIndexState.intValue = epIndexState.intValue + 1
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        videoWidthState.value  = videoSize.width
        videoHeightState.value = videoSize.height

        // HDR / frame-rate from the active video format
        exoPlayer.videoFormat?.let { fmt ->
            if (fmt.frameRate > 1f) videoFpsState.value = fmt.frameRate
            // A frame rate of 1 or less (unset is -1) keeps the previous fps; the HDR label is
            // always replaced.
            hdrLabelState.value = buildHdrLabel(fmt)
        }

        // ── Terminal 4K block ─────────────────────────────────────────────────
        if (videoSize.height > 0 && playbackErrorState.value == null &&
            DeviceCapabilities.shouldBlock4k(videoSize.height)) {
            // Show the TOO_HIGH_RES card and stop ExoPlayer so it does not keep
            // trying to decode an unsupported stream.
            playbackErrorState.value = PlaybackError.TOO_HIGH_RES
            // The null check above keeps this from firing again on later size changes once the
            // card is set.
            exoPlayer.stop()
            WatchPresence.stopped()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // ── Unsupported-resolution terminal block ─────────────────────────────
        // The format exceeds the decoder's capabilities and the device has no
        // 4K support, so show the TOO_HIGH_RES card instead of reconnecting.
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            && !DeviceCapabilities.supports4k()) {
            // Clear the reconnect flag so the screen is not left marked as reconnecting.
            isReconnectingState.value = false
            playbackErrorState.value = PlaybackError.TOO_HIGH_RES
            WatchPresence.stopped()   // hard stop — no further retries
            return
        }

        // Any other error triggers a reconnect unless the resolution block is active.
        if (playbackErrorState.value != PlaybackError.TOO_HIGH_RES) {
            // Once TOO_HIGH_RES is set, later errors leave the counter alone, so they start no
            // reconnect.
            reconnectAttemptState.value++
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Both lists are rebuilt from scratch on every track change.
        audioTracksState.value    = buildTrackOptions(tracks, C.TRACK_TYPE_AUDIO, context)
        subtitleTracksState.value = buildTrackOptions(tracks, C.TRACK_TYPE_TEXT, context)

        // Read the format of the selected video track as soon as the track
        // selection is known, as a fallback to onVideoSizeChanged.
        tracks.groups
            .firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
            ?.let { group ->
                (0 until group.length)
                    .firstOrNull { group.isTrackSelected(it) }
                    ?.let { idx -> group.getTrackFormat(idx) }
                    ?.let { fmt ->
                        if (fmt.width > 0)       videoWidthState.value  = fmt.width
                        // Like width above, only a positive value overwrites, so an unset field
                        // keeps what onVideoSizeChanged wrote.
                        if (fmt.height > 0)      videoHeightState.value = fmt.height
                        if (fmt.frameRate > 1f)  videoFpsState.value    = fmt.frameRate
                        // Only the first video group's first selected track is read; the HDR label
                        // is replaced unconditionally.
                        hdrLabelState.value = buildHdrLabel(fmt)
                    }
            }
    }
}
