package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

internal class FocusCatAction(
    private val index: Int,
    private val focusedCatIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // CategoryKeyHandler reads this to wrap DOWN from the last row.
        focusedCatIndex.value = index
    }
}
