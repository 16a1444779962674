/*
 * Copies ExoPlayer events into Compose MutableState holders for the fullscreen overlay. It tracks
 * the buffering and playing flags, video size, frame rate, an HDR label, and the audio and
 * subtitle track lists. Three callbacks write the video details: size changes, track changes and
 * the catch-all onEvents. Each one reads a video Format, so whichever callback fires first fills
 * in the values. Track options and labels come from buildTrackOptions and buildHdrLabel, using the
 * overlay Context.
 */
package com.bravebex.livepro.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

internal class FullscreenPlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val videoWidth: MutableState<Int>,
    private val videoHeight: MutableState<Int>,
    private val videoFps: MutableState<Float>,
    private val hdrLabel: MutableState<String>,
    private val overlayContext: Context,
    private val audioTracks: MutableState<List<TrackOption>>,
    private val subtitleTracks: MutableState<List<TrackOption>>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle counts as buffering as well, so a player that is not yet prepared, or has stopped,
        // shows the buffering state.
        isBuffering.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
    }

    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }

    override fun onVideoSizeChanged(size: VideoSize) {
        videoWidth.value  = size.width
        videoHeight.value = size.height
        exoPlayer.videoFormat?.let { fmt ->
            if (fmt.frameRate > 1f) videoFps.value = fmt.frameRate
            hdrLabel.value = buildHdrLabel(fmt)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        audioTracks.value    = buildTrackOptions(tracks, C.TRACK_TYPE_AUDIO, overlayContext)
        subtitleTracks.value = buildTrackOptions(tracks, C.TRACK_TYPE_TEXT, overlayContext)
        // Uses the first selected video group and the first selected track inside it. If nothing
        // is selected, the chain yields null and the video fields keep their current values.
        tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
            ?.let { group ->
                (0 until group.length).firstOrNull { group.isTrackSelected(it) }
                    ?.let { idx -> group.getTrackFormat(idx) }
            }
            ?.let { fmt ->
                if (fmt.width  > 0)    videoWidth.value  = fmt.width
                if (fmt.height > 0)    videoHeight.value = fmt.height
                if (fmt.frameRate > 1f) videoFps.value   = fmt.frameRate
                hdrLabel.value = buildHdrLabel(fmt)
            }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        exoPlayer.videoFormat?.let { fmt ->
            if (fmt.width   > 0) videoWidth.value  = fmt.width
            if (fmt.height  > 0) videoHeight.value = fmt.height
            if (fmt.frameRate > 1f) videoFps.value = fmt.frameRate
            // Unlike the other callbacks, this one sets the HDR label only while it is empty, so
            // it fills a missing label without replacing one that was already built.
            if (hdrLabel.value.isEmpty()) hdrLabel.value = buildHdrLabel(fmt)
        }
    }
}
