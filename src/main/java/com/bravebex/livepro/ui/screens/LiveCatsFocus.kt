package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun scrollCatsThenFocus(
    listState: LazyListState,
    firstCatFocus: FocusRequester,
) {
    // Scrolls to the first category, waits 40 ms, then requests focus; failures are dropped.
    listState.scrollToItem(0)
    delay(40)
    runCatching { firstCatFocus.requestFocus() }
}

/** The launch block that brings focus back to the first category (a Down from the last one wraps). */
internal fun FocusFirstCatAction(listState: LazyListState, firstCatFocus: FocusRequester): suspend CoroutineScope.() -> Unit =
    { scrollCatsThenFocus(listState, firstCatFocus) }
