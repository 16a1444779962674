package com.bravebex.livepro

import android.content.Context

import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.saveWatchHistoryItem

suspend fun appRootSaveWatchedItem(
        context: Context,
        h: WatchHistoryItem
) {
    // The save time overrides any watchedAt already carried by h.
    val item = h.copy(watchedAt = System.currentTimeMillis())
    context.saveWatchHistoryItem(item)
}
