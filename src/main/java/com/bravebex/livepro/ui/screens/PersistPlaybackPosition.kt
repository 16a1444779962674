package com.bravebex.livepro.ui.screens

import android.content.Context
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.savePlaybackPos

/**
 * Saves the current playback position and duration under [svKey].
 * Must be called from a suspend context.
 */
suspend fun persistPlaybackPosition(
    context:       Context,
    svKey:         String,
    posMs:         Long,
    durationMs:    Long,
) {
    // Both values go in one PlaybackPos, so they are read back as a pair.
    context.savePlaybackPos(svKey, PlaybackPos(posMs, durationMs))
}
