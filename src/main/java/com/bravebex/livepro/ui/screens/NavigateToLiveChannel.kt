package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 1. If a category is given and it isn't already selected, select it and wait for channels to load.
 * 2. Find the channel by id in the loaded list (or build a minimal stub as fallback).
 * 3. Start playing it, scroll to it, and request focus on it.
 */
suspend fun HomeViewModel.navigateToLiveChannel(
        cat: Category?,
        streamId: Int,
        name: String,
        iconUrl: String
) {
    // Step 1 — ensure the right category is loaded
    if (cat != null && _selectedCat.value?.id != cat.id) {
        // Loading ends in Ready or Err, so the wait below also returns after a failed load.
        selectCategory(cat)
        // Wait until channels finish loading for that category
        _channels.filter { it is HomeViewModel.ChState.Ready || it is HomeViewModel.ChState.Err }.first()
    }

    // Step 2 — resolve the channel
    val chList = (_channels.value as? HomeViewModel.ChState.Ready)?.list ?: emptyList()
    // After an error or a missing id, a stub built from the arguments is played instead.
    val ch = chList.firstOrNull { it.id == streamId }
                    ?: Channel(streamId, name, iconUrl, false, "")

    // Step 3 — play + scroll + focus
    withContext(Dispatchers.Main) {
        playChannel(ch)
        _pendingScrollChannelId.value = ch.id
        _pendingFocusChannelId.value  = ch.id
    }
}
