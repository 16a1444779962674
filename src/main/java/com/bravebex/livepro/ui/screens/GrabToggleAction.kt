package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

// In TV edit mode, grabs this row for moving, or releases it if it is already grabbed.
private class GrabToggleAction(
    private val editing: Boolean, private val isTv: Boolean,
    private val index: Int, private val grabbedIndexState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (!editing || !isTv) return
        val grabbed = grabbedIndexState.value
        // Re-pressing the grabbed row releases it; any other row takes the grab, so one row is
        // grabbed at most.
        grabbedIndexState.value = if (grabbed == null || grabbed != index) index else null
    }
}
