package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Channel

import kotlinx.coroutines.delay

/** Запрашивает фокус на канале после прохождения wrap, если id совпадает с [pendingWrapIdDelegate]. */
internal suspend fun focusAfterPendingWrap(
    ch: Channel,
    pendingWrapIdDelegate: MutableState<Int?>,
    requester: FocusRequester
) {
    if (pendingWrapIdDelegate.value != ch.id) return
    // Same rule: cancelled during the pause leaves the id set; otherwise it is cleared whether or
    // not focus succeeds.
    delay(40L)
    runCatching { requester.requestFocus() }
    pendingWrapIdDelegate.value = null
}
