package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Category

import kotlinx.coroutines.delay

// Requests focus for this category once if it is the one marked for restore, then clears the mark
suspend fun restoreCatFocusEffect(
    cat: Category,
    restoreCatFocusId: MutableState<String?>,
    catFocus: FocusRequester,
) {
    if (restoreCatFocusId.value == cat.id) {
        delay(40L)
        // Any failure is swallowed and the mark is cleared anyway, so restore is tried once.
        runCatching { catFocus.requestFocus() }
        restoreCatFocusId.value = null
    }
}
