/*
 * A callback that only acts while both editing and isTv are true.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

class GrabIndexAction(
    private val editing: Boolean,
    private val isTv: Boolean,
    private val index: Int,
    private val grabbedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (editing && isTv) {
            // Invoking it on the already grabbed index clears the grab to null, and any other
            // index becomes grabbed.
            grabbedIndex.value = if (grabbedIndex.value != index) index else null
        }
    }
}
