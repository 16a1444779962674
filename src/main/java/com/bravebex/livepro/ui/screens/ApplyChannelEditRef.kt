/*
 * Wraps HomeViewModel.applyChannelEdit as a two-argument function value and passes the edited
 * channel list and hidden set through unchanged.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

internal class ApplyChannelEditRef(
    private val viewModel: HomeViewModel,
) : (List<Channel>, Set<String>) -> Unit {
    override fun invoke(newList: List<Channel>, newHidden: Set<String>) =
        viewModel.applyChannelEdit(newList, newHidden)
}
