/*
 * Renders one channel row of the reorderable live list and switches its behaviour between browsing
 * and editing. Three launched effects move focus onto this row when a pending, restore or wrap id
 * equals the channel's id, and then clear that id. The row reads state that the caller owns, such
 * as the working hidden set, the grabbed index and the menu channel, and its callbacks write back
 * into that state. On TV, reordering is done by toggling a grab; on other devices it uses drag
 * handles from the reorderable scope.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram

import sh.calvin.reorderable.ReorderableCollectionItemScope

// Content of one channel row inside the reorderable live channel list.
internal class LiveChannelReorderableItem(private val pendingFocusId: Int?, private val channel: Channel, private val onConsumeFocus: () -> Unit, private val editing: Boolean, private val hiddenChNames: Set<String>, private val favorites: Set<String>, private val playingChannelId: Int?, private val selectedCat: Category?, private val index: Int, private val epgData: Map<String, List<EpgProgram>>, private val grabFocus: FocusRequester, private val epgFocusRequester: FocusRequester, private val guideChannelId: Int?, private val playingFocusRequester: FocusRequester, private val grabBiv: BringIntoViewRequester, private val canReorder: Boolean, private val isTv: Boolean, private val onChannelClick: (Channel) -> Unit, private val onFavorite: (Channel) -> Unit, private val filteredChannels: List<Channel>, private val onChannelFocused: (Channel) -> Unit, private val restoreFocusId: MutableState<Int?>, private val pendingWrapId: MutableState<Int?>, private val now: State<Long>, private val workingHidden: MutableState<Set<String>>, private val grabbedIndex: MutableState<Int?>, private val menuNeighborId: MutableState<Int?>, private val menuChannel: MutableState<Channel?>, private val focusedChannelIndex: MutableState<Int>) {
    /**
     * Called for each item by the reorderable list. Because && binds tighter than ||, isDragging
     * alone marks the row as grabbed, even outside editing.
     */
    @Composable
    operator fun invoke(
        scope: ReorderableCollectionItemScope,
        isDragging: Boolean,
    ) {
        // These requesters are remembered, so they survive recomposition. The fav and eye
        // requesters are handed to the row only while editing.
        val chFocusRequester = remember { FocusRequester() }
        val favFocus = remember { FocusRequester() }
        val eyeFocus = remember { FocusRequester() }
        LaunchedEffect(pendingFocusId) {
            if (pendingFocusId != null && channel.id == pendingFocusId) {
                try {
                    // An IllegalStateException from requestFocus is ignored, so the effect cannot
                    // crash the list. onConsumeFocus still runs, which clears the pending request
                    // whether or not focus was taken.
                    chFocusRequester.requestFocus()
                } catch (e: IllegalStateException) {
                }
                onConsumeFocus()
            }
        }
        LaunchedEffect(restoreFocusId.value) {
            if (restoreFocusId.value == channel.id) {
                try {
                    chFocusRequester.requestFocus()
                } catch (e: IllegalStateException) {
                }
                // Resetting the id to null lets the same channel id trigger this effect again
                // later, because the effect is keyed on the value.
                restoreFocusId.value =
                    null
            }
        }
        LaunchedEffect(pendingWrapId.value) {
            if (pendingWrapId.value == channel.id) {
                try {
                    chFocusRequester.requestFocus()
                } catch (e: IllegalStateException) {
                }
                pendingWrapId.value = null
            }
        }
        // While editing, hidden is read from the working set; otherwise it is read from
        // hiddenChNames. The playing focus requester goes to the guide channel when one is set,
        // and to the playing channel otherwise.
        LiveChannelRow(
            channel,
            now.value,
            (if (editing) workingHidden.value else hiddenChNames).contains(channel.name),
            channel.name in favorites,
            channel.id == playingChannelId,
            selectedCat?.id == FAVORITES_CAT.id,
            editing,
            editing && grabbedIndex.value == index || isDragging,
            epgData[channel.epgChannelId],
            isTv,
            chFocusRequester,
            if (editing && grabbedIndex.value == index) grabFocus else null,
            if (!editing) epgFocusRequester else null,
            if (channel.id == (guideChannelId ?: playingChannelId)) playingFocusRequester else null,
            favFocus.takeIf { editing },
            eyeFocus.takeIf { editing },
            grabBiv.takeIf { editing && grabbedIndex.value == index },
            {
                if (!editing) {
                    onChannelClick(channel)
                }
            },
            {
                onFavorite(channel)
            },
            {
                if (editing) {
                    val hidden = workingHidden.value
                    // Toggles membership by building a new set. For example, with {A} hidden,
                    // tapping A gives {} and tapping B gives {A, B}.
                    workingHidden.value = if (channel.name in hidden) hidden - channel.name else hidden + channel.name
                }
            },
            {
                if (editing && isTv) {
                    // Pressing the row that is already grabbed releases it. With grabbedIndex 3,
                    // pressing index 3 sets null, while pressing index 5 moves the grab to 5.
                    grabbedIndex.value = if (grabbedIndex.value == index) null else index
                }
            },
            {
                // While editing on non-TV devices, this grabs the row. Outside editing, it opens
                // the menu for this channel.
                if (editing) {
                    if (!isTv) grabbedIndex.value = index
                } else {
                    // The neighbour is used to restore focus once the menu closes
                    menuNeighborId.value = (filteredChannels.getOrNull(index + 1) ?: filteredChannels.getOrNull(index - 1))?.id
                    menuChannel.value = channel
                }
            },
            {
                if (!editing) {
                    // Stores the focused position for the caller, but only outside editing.
                    focusedChannelIndex.value =
                        index
                    onChannelFocused(channel)
                }
            },
            if (canReorder && !isTv) with(scope) { Modifier.draggableHandle() } else Modifier,
            if (canReorder && !isTv) with(scope) { Modifier.longPressDraggableHandle() } else Modifier,
        )
    }
}
