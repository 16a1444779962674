/*
 * Click handler that grabs or releases one row for reordering, acting only on TV when the row may
 * be reordered.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

internal class GrabRowAction(
    private val canReorderRow: Boolean,
    private val isTv: Boolean,
    private val index: Int,
    private val grabbedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (canReorderRow && isTv)
            // Invoking it again on the grabbed row releases it.
            grabbedIndex.value = if (grabbedIndex.value == index) null else index
    }
}
