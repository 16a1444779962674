package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.bravebex.livepro.network.Category
import kotlinx.coroutines.delay

// Restaura el focus del d-pad a la categoria indicada per restoreCatFocusId i
// despres buida la peticio.
internal class RestoreCategoryFocus(
    private val cat: Category,
    private val restoreCatFocusId: MutableState<String?>,
    private val catFocus: FocusRequester
) {
    suspend operator fun invoke() {
    if (restoreCatFocusId.value == cat.id) {
        // Petita espera de 40 ms abans de demanar el focus
        delay(40)
        runCatching { catFocus.requestFocus() }
        // Cleared after a single attempt, even if the focus request failed, so the restore runs
        // only once.
        restoreCatFocusId.value = null
    }
    }
}
