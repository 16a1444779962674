package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

internal class ApplyCatEditRef(
    private val viewModel: HomeViewModel,
) : (List<Category>, Set<String>) -> Unit {
    /**
     * Passes both the list and the set unchanged to viewModel.applyCatEdit.
     */
    override fun invoke(p0: List<Category>, p1: Set<String>) =
        viewModel.applyCatEdit(p0, p1)
}
