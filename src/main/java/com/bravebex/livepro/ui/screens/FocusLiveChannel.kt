/*
 * Plays the channel, then records its id as the pending scroll and focus target.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

fun HomeViewModel.focusLiveChannel(ch: Channel) {
    playChannel(ch)
    _pendingScrollChannelId.value = ch.id
    _pendingFocusChannelId.value  = ch.id
}
