/*
 * Callback that writes its fixed index into the shared focusedGridIndex state each time it is
 * invoked.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

private class SetFocusedGridIndex(
    private val index: Int,
    private val focusedGridIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focusedGridIndex.value = index
    }
}
