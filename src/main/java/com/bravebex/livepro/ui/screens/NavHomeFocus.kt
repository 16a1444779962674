/*
 * Suspends 60 ms, then asks the nav Home requester for focus, discarding any exception the request
 * throws.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusNavHomeAfterDelay(navHomeFocus: FocusRequester) {
    delay(60)
    runCatching { navHomeFocus.requestFocus() }
}
