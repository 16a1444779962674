package com.bravebex.livepro.ui.screens

import androidx.media3.common.MediaItem
import com.bravebex.livepro.network.WatchPresence
import kotlinx.coroutines.delay

// Waits, then reloads the mini player's stream and reports it as watched live
internal suspend fun HomeViewModel.retryLive(wait: Long) {
    delay(wait)
    // If the mini player or player was cleared during the delay, the retry does nothing.
    val state = _miniPlayer.value ?: return
    val player = _exoPlayer.value ?: return
    player.setMediaItem(MediaItem.fromUri(state.url))
    player.prepare()
    player.playWhenReady = true
    WatchPresence.started(state.name, "live")
}
