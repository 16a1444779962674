package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category
import kotlinx.coroutines.flow.FlowCollector

/** Skips upstream emissions while the list is empty. */
class NonEmptyListFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<Category>>,
) : kotlinx.coroutines.flow.Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        // Each collect re-subscribes upstream; empty lists are dropped and non-empty ones pass
        // through in order.
        upstream.collect(NonEmptyListCollector(collector))
    }
}
