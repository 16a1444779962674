package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Bouquet

// Click sobre un bouquet: pasa su id a onToggle.
private class BouquetToggleAction(
    private val onToggle: (String) -> Unit,
    private val b: Bouquet,
) : () -> Unit {
    /**
     * Only the id is passed; the rest of b is ignored.
     */
    override fun invoke() = onToggle(b.id)
}
