package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Channel

import kotlinx.coroutines.delay

/** Запрашивает фокус на канале после прохождения wrap, если id совпадает с [pendingWrapId]. */
internal suspend fun focusAfterPendingWrap(
    ch: Channel,
    pendingWrapId: MutableState<Int?>,
    requester: FocusRequester
) {
    if (pendingWrapId.value != ch.id) return
    // Same rule: cancelled during the pause leaves the id set; otherwise it is cleared whether or
    // not focus succeeds.
    delay(40L)
    runCatching { requester.requestFocus() }
    pendingWrapId.value = null
}
