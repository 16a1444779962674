/*
 * A function value that passes a Category to HomeViewModel.toggleHideCat.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

internal class ToggleHideCatRef(
    private val viewModel: HomeViewModel,
) : (Category) -> Unit {
    override fun invoke(cat: Category) = viewModel.toggleHideCat(cat)
}
