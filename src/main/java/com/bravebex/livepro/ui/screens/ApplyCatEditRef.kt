/*
 * Wraps HomeViewModel.applyCatEdit as a two-argument function value and passes the edited category
 * list and hidden set through unchanged.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

internal class ApplyCatEditRef(
    private val viewModel: HomeViewModel,
) : (List<Category>, Set<String>) -> Unit {
    override fun invoke(newList: List<Category>, newHidden: Set<String>) =
        viewModel.applyCatEdit(newList, newHidden)
}
