package com.bravebex.livepro.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Passes through [T] only when it is [Boolean] `false`. */
class FalsyCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for a non-Boolean; true values are dropped.
        if (!(value as Boolean)) {
            collector.emit(value)
        }
    }
}
