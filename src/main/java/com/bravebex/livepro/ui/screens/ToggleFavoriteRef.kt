/*
 * Function object that passes each Channel to HomeViewModel.toggleFavorite, keeping no state
 * beyond the view model reference.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

private class ToggleFavoriteRef(private val receiver: HomeViewModel) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        receiver.toggleFavorite(channel)
    }
}
