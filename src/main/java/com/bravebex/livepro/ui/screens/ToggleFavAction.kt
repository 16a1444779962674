/*
 * Callback that passes its fixed series item to vm.toggleFav on every invocation.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.SeriesItem

internal class ToggleFavAction(
    private val vm: SeriesViewModel,
    private val s: SeriesItem,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFav(s)
    }
}
