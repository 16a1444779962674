package com.bravebex.livepro

import android.content.Context

import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.saveWatchHistoryItem

suspend fun appRootSaveWatchedItem(
        context: Context,
        h: WatchHistoryItem
) {
    // The save time overrides any timestamp already carried by h.
    val item = h.copy(timestamp = System.currentTimeMillis())
    context.saveWatchHistoryItem(item)
}
