package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Channel

import kotlinx.coroutines.delay

/** Восстанавливает фокус на канале после небольшой паузы, если id совпадает с [restoreFocusId]. */
internal suspend fun restoreFocusAfterDelay(
    ch: Channel,
    restoreFocusId: MutableState<Int?>,
    requester: FocusRequester
) {
    if (restoreFocusId.value != ch.id) return
    // If the coroutine is cancelled during this pause, the id stays set. Otherwise it is cleared
    // even when focus fails, so this fires once.
    delay(40L)
    runCatching { requester.requestFocus() }
    restoreFocusId.value = null
}
