/*
 * Forwards a card's favorite click to the view model's toggleFav for the movie bound to that card.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.VodStream

/**
 * Per-card favorite-toggle click action.
 */
internal class ToggleFavoriteAction(
    private val vm: MoviesViewModel,
    private val m: VodStream,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFav(m)
    }
}
