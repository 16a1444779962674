package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Returns focus to the row whose id matches `restoreCatFocusId`.
 *
 * Only the matching row waits 40 ms, requests focus and then clears
 * `restoreCatFocusId`; every other row returns right away.
 */
internal suspend fun restoreCatFocus(
    cat: Category,
    restoreCatFocusId: MutableState<String?>,
    catFocus: FocusRequester,
) {
    if (restoreCatFocusId.value != cat.id) return
    delay(40)
    // The requester may not be attached yet, so a failure is ignored.
    runCatching { catFocus.requestFocus() }
    // Cleared so the restore happens once.
    restoreCatFocusId.value = null
}
