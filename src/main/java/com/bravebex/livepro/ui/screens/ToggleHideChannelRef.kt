/*
 * Function object that passes each Channel to HomeViewModel.toggleHideChannel, with the view model
 * fixed at construction.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

private class ToggleHideChannelRef(private val receiver: HomeViewModel) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        receiver.toggleHideChannel(channel)
    }
}
