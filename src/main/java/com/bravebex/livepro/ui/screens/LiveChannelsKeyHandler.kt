/*
 * Handles key events for the channel list and returns true when it consumes an event. Checks run
 * in a fixed order: a pending OK swallow, then Left to go to categories, then Down on the last row
 * to wrap to the top, then arrow moves of a grabbed channel. Wrapping scrolls in a launched
 * coroutine and leaves pendingWrapId set to the first channel, so the row code can focus it later.
 * Reordering writes a new list into workingChannels and moves grabbedIndex along with the channel.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.bravebex.livepro.network.Channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Обработчик клавиш списка каналов: редактирование порядка (grab), навигация по строкам. */
internal class LiveChannelsKeyHandler(
    private val editing: Boolean,
    private val onGoToCategory: () -> Unit,
    private val filteredChannels: List<Channel>,
    private val scope: CoroutineScope,
    private val swallowOk: MutableState<Boolean>,
    private val focusedChannelIndex: MutableState<Int>,
    private val listState: LazyListState,
    private val pendingWrapId: MutableState<Int?>,
    private val grabbedIndex: MutableState<Int?>,
    private val workingChannels: MutableState<List<Channel>>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (swallowOk.value &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            if (event.type == KeyEventType.KeyUp) swallowOk.value = false
            return true  // съедаем OK, пока флаг не сброшен на отпускании клавиши
        }
        if (!editing && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            onGoToCategory(); return true
        }
        if (!editing && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            val lastIndex = filteredChannels.lastIndex
            // Wrapping happens only from the last index and only with at least two channels; for
            // example, with 5 channels Down on index 4 scrolls to 0, while Down on index 2 falls
            // through unconsumed.
            if (lastIndex > 0 && focusedChannelIndex.value >= lastIndex) {
                scope.launch {
                    scrollListToFirstChannel(listState, filteredChannels, pendingWrapId)
                }
                return true
            }
        }
        val gi = grabbedIndex.value

        // Пока канал захвачен (grabbedIndex задан) — стрелки перемещают его
        if (gi != null) {
            // While a channel is grabbed, key-up events are not consumed.
            if (event.type != KeyEventType.KeyDown) return false
            return when (event.key) {
                Key.DirectionUp -> {
                    if (gi > 0) {
                        val list = workingChannels.value.toMutableList()
                        // removeAt followed by add at gi - 1 swaps the grabbed channel with the
                        // one above it; for example, [A,B,C] with gi 2 becomes [A,C,B] and gi
                        // becomes 1.
                        list.add(gi - 1, list.removeAt(gi))
                        workingChannels.value = list
                        grabbedIndex.value = gi - 1
                    }
                    true
                }
                Key.DirectionDown -> {
                    // At the bottom edge the key is still consumed, but nothing moves.
                    if (gi < workingChannels.value.size - 1) {
                        val list = workingChannels.value.toMutableList()
                        list.add(gi + 1, list.removeAt(gi))
                        workingChannels.value = list
                        grabbedIndex.value = gi + 1
                    }
                    true
                }
                else -> false
            }
        }

        return false
    }

}
