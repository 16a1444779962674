/*
 * Outside edit mode, reports the focused channel to the callback and stores its row index in the
 * shared focus state.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import com.bravebex.livepro.network.Channel

private class FocusChannelAction(
    private val editing: Boolean, private val onChannelFocused: (Channel) -> Unit,
    private val ch: Channel, private val index: Int, private val focusedChannelIndexState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // While editing, focusing a row changes neither the callback nor the stored index.
        if (!editing) {
            onChannelFocused(ch)
            focusedChannelIndexState.value = index
        }
    }
}
