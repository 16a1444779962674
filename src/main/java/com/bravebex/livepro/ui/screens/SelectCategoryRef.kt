/*
 * A function value that passes the chosen Category to HomeViewModel.selectCategory.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

internal class SelectCategoryRef(
    private val viewModel: HomeViewModel,
) : (Category) -> Unit {
    override fun invoke(cat: Category) = viewModel.selectCategory(cat)
}
