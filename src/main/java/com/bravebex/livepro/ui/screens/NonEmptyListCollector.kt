/*
 * Forwards each list value to the wrapped collector and silently drops empty lists.
 */
package com.bravebex.livepro.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Emits only non-empty [List<Category>] upstream values. */
class NonEmptyListCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Values must be lists at runtime for this cast to succeed.
        if ((value as List<*>).isNotEmpty()) {
            collector.emit(value)
        }
    }
}
