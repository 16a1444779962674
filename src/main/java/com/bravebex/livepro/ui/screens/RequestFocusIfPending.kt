package com.bravebex.livepro.ui.screens

import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Channel

/** Запрашивает фокус на канале, если его id совпадает с [pendingFocusId]. */
internal fun requestFocusIfPending(
    pendingFocusId: Int?,
    ch: Channel,
    requester: FocusRequester,
    onConsumeFocus: () -> Unit
) {
    if (pendingFocusId == ch.id) {
        // The pending id is consumed even when requestFocus throws.
        runCatching { requester.requestFocus() }
        onConsumeFocus()
    }
}
