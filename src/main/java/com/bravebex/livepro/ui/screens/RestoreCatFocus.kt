package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

/** Returns focus to the row whose id matches `restoreCatFocusId`.
 *
 * Only the matching row waits 40 ms, requests focus and then clears
 * `restoreCatFocusId`; every other row returns right away.
 */
internal suspend fun restoreCatFocus(
    cat: Category,
    restoreCatFocusId: androidx.compose.runtime.MutableState<String?>,
    catFocus: androidx.compose.ui.focus.FocusRequester,
) {
    if (restoreCatFocusId.value != cat.id) return
    kotlinx.coroutines.delay(40)
    // The requester may not be attached yet, so a failure is ignored.
    runCatching { catFocus.requestFocus() }
    // Cleared so the restore happens once.
    restoreCatFocusId.value = null
}
