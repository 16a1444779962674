package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import com.bravebex.livepro.network.Channel

// Outside edit mode, opens the channel menu and remembers a neighbouring channel;
// in TV edit mode, toggles the grab on this row.
private class MenuOrGrabAction(
    private val editing: Boolean, private val filteredChannels: List<Channel>,
    private val index: Int, private val ch: Channel, private val isTv: Boolean,
    private val menuNeighborIdState: MutableState<Int?>, private val menuChannelState: MutableState<Channel?>,
    private val grabbedIndexState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (!editing) {
            // Prefers the channel below, falling back to the one above; stays null when this is
            // the only channel in the filtered list.
            val neighborId = (filteredChannels.getOrNull(index + 1) ?: filteredChannels.getOrNull(index - 1))?.id
            menuNeighborIdState.value = neighborId
            menuChannelState.value = ch
        } else if (isTv) {
            val grabbed = grabbedIndexState.value
            // Same toggle as the grab action: re-pressing the grabbed row releases it.
            grabbedIndexState.value = if (grabbed == null || grabbed != index) index else null
        }
    }
}
