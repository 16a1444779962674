/*
 * A function value that passes a bouquet id to HomeViewModel.deleteBouquet.
 */
package com.bravebex.livepro.ui.screens

internal class DeleteBouquetRef(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.deleteBouquet(id)
}
