/*
 * Wraps HomeViewModel.applyBouquetOrder as a function value that takes the reordered bouquet list.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Bouquet

internal class ApplyBouquetOrderRef(
    private val viewModel: HomeViewModel,
) : (List<Bouquet>) -> Unit {
    override fun invoke(ordered: List<Bouquet>) = viewModel.applyBouquetOrder(ordered)
}
