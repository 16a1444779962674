package com.bravebex.livepro.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.Flow

/** Filters to only `false` boolean emissions, same shape as [NonEmptyListFlow]. */
class FalsyFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Only false values reach the collector; true emissions are never forwarded.
        upstream.collect(FalsyCollector(collector))
    }
}
