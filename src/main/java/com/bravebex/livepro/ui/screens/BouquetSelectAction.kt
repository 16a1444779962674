/*
 * A no-argument callback that, when invoked, passes bouquetCategory(b) to onSelectCat.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.network.Category

class BouquetSelectAction(
    private val onSelectCat: (Category) -> Unit,
    private val b: Bouquet,
) : () -> Unit {
    override fun invoke() {
        onSelectCat(bouquetCategory(b))
    }
}
