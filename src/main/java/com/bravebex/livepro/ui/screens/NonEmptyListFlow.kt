/*
 * Wraps a category-list flow so that collectors receive only non-empty lists, in upstream order.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.Flow

/** Skips upstream emissions while the list is empty. */
class NonEmptyListFlow(
    private val upstream: Flow<List<Category>>,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        // Each collect call subscribes upstream anew, with a fresh filtering collector.
        upstream.collect(NonEmptyListCollector(collector))
    }
}
