/*
 * In editing mode, flips a channel's name in or out of the hidden set; outside editing, invoking
 * it does nothing.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.network.Channel

/** В режиме редактирования переключает скрытие канала (по имени). */
internal class ToggleHiddenChannel(
    private val editing: Boolean,
    private val ch: Channel,
    private val workingHidden: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (editing) {
            // A fresh set is assigned so the state receives a new value.
            val h = workingHidden.value.toMutableSet()
            if (h.contains(ch.name)) h.remove(ch.name) else h.add(ch.name)
            workingHidden.value = h
        }
    }
}
