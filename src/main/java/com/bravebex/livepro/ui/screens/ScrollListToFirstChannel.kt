/*
 * Jumps the list to item 0, then stores the first channel's id in pendingWrapId for later
 * focusing.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.bravebex.livepro.network.Channel

internal suspend fun scrollListToFirstChannel(
    listState: LazyListState,
    filteredChannels: List<Channel>,
    pendingWrapId: MutableState<Int?>
) {
    listState.scrollToItem(0)
    pendingWrapId.value = filteredChannels.first().id
}
