/*
 * A function value with no arguments that calls HomeViewModel.toggleEditCats.
 */
package com.bravebex.livepro.ui.screens

internal class ToggleEditCatsRef(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleEditCats()
}
