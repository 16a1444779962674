/*
 * Waits 50 ms, then requests focus on the given requester, ignoring any thrown exception.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusFirstCatAfterDelay(firstCatFocus: FocusRequester) {
    delay(50L)
    runCatching { firstCatFocus.requestFocus() }
}
