package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Bouquet

class BouquetMenuOpenAction(
    private val bouquets: List<Bouquet>,
    private val index: Int,
    private val b: Bouquet,
    private val menuBouquetNeighborId: MutableState<String?>,
    private val menuBouquet: MutableState<Bouquet?>,
) : () -> Unit {
    override fun invoke() {
        // Remember the next bouquet's id, or the previous one if this is the last
        val id = bouquets.getOrNull(index + 1)?.id ?: bouquets.getOrNull(index - 1)?.id
        // Null when b is the only bouquet; getOrNull keeps an out-of-range index from throwing.
        menuBouquetNeighborId.value = id
        menuBouquet.value = b
    }
}
