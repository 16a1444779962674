/*
 * Gives focus back to one bouquet row when restoreBouquetFocusId names it. After a 40 ms delay it
 * requests focus, ignoring any failure, then clears the id so the restore happens only once.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Bouquet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class RestoreBouquetFocus(
    val bouquet: Bouquet,
    val restoreBouquetFocusId: MutableState<String?>,
    val bqFocus: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
            if (restoreBouquetFocusId.value != bouquet.id) return
            delay(40)
            runCatching { bqFocus.requestFocus() }
            restoreBouquetFocusId.value = null

    }
}
