package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.saveWatchHistoryItem
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.launch
import com.bravebex.livepro.network.SearchIndex

/**
 * Listens for when playback becomes ready and then saves the channel to the watch history.
 */
class HistoryPlayerListener(
    private val player: ExoPlayer,
    private val model: HomeViewModel,
    private val channel: Channel,
    private val watchItem: WatchHistoryItem
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Removed on the first READY so each listener saves history once, not on every later
            // READY.
            player.removeListener(this)
            // Clear the model's reference only if it still points here, since a newer listener may
            // have replaced it.
            if (model.historyListener == this) {
                model.historyListener = null
            }
            // The save runs in viewModelScope, so it is cancelled if the view model is cleared.
            model.viewModelScope.launch {
                val context = model.app
                // Use the real category from the search index, falling back to the item's own category.
                val realCat = SearchIndex.liveCategoryOf(context, channel.id)
                context.saveWatchHistoryItem(
                    watchItem.copy(categoryId = realCat ?: watchItem.categoryId),
                )
            }
        }
    }
}
