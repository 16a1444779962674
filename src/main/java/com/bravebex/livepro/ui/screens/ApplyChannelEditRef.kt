package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Channel

internal class ApplyChannelEditRef(
    private val viewModel: HomeViewModel,
) : (List<Channel>, Set<String>) -> Unit {
    /**
     * Passes both the list and the set unchanged to viewModel.applyChannelEdit.
     */
    override fun invoke(p0: List<Channel>, p1: Set<String>) =
        viewModel.applyChannelEdit(p0, p1)
}
