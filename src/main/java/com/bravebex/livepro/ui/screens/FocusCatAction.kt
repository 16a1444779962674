/*
 * A focus callback that stores the category's id in focusedCatKey, the shared focused-key state.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.network.Category

class FocusCatAction(
    private val cat: Category,
    private val focusedCatKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        focusedCatKey.value = cat.id
    }
}
