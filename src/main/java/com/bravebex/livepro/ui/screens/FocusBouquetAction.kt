/*
 * A focus callback that records catId, which may be null, as the focused category key.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

class FocusBouquetAction(
    private val catId: String?,
    private val focusedCatKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        focusedCatKey.value = catId
    }
}
