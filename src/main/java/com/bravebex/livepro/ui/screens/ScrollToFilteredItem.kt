/*
 * Scrolls the grid to item 0 and only then stores the target's seriesId in pendingGridWrapId. An
 * observer of that id therefore sees it after the scroll has completed.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.bravebex.livepro.network.SeriesItem

/** Izgarayı başa kaydırır ve hedef öğeyi sarma için işaretler. */
internal class ScrollToFilteredItem(
    private val gridState: LazyGridState,
    private val filtered: List<SeriesItem>,
    private val target: Int,
    private val pendingGridWrapId: MutableState<Int?>,
) {
    suspend fun run() { gridState.scrollToItem(0); pendingGridWrapId.value = filtered[target].seriesId }
}
