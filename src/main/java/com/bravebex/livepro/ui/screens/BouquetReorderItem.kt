package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bravebex.livepro.data.Bouquet
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class BouquetReorderItem(
    val bouquet: Bouquet,
    val index: Int,
    val grabFocus: androidx.compose.ui.focus.FocusRequester,
    val grabBiv: androidx.compose.foundation.relocation.BringIntoViewRequester,
    val isTv: Boolean,
    val grabbedBouquetIndex: androidx.compose.runtime.MutableState<Int?>,
) : @Composable ReorderableCollectionItemScope.(Boolean) -> Unit {
    /**
     * TV moves rows by grabbing them with keys. Touch drags them via handles instead.
     */
    @Composable
    override operator fun invoke(itemScope: ReorderableCollectionItemScope, isDragging: Boolean) {
            val bq = bouquetCategory(bouquet)
            LiveCatRow(
                cat = bq, active = false, focused = false,
                editMode = true, grabbed = index == grabbedBouquetIndex.value || isDragging,
                onClick = remember { EmptyCallbackA }, longPressFallback = remember { EmptyCallbackB }, onGrabUp = remember(isTv, index) { ToggleGrabAction1(isTv, index, grabbedBouquetIndex) }, onGrabDown = remember(isTv, index) { ToggleGrabAction2(isTv, index, grabbedBouquetIndex) }, isTv = isTv,
                icon = bouquet.icon,
                focusRequester = if (index == grabbedBouquetIndex.value) grabFocus else null, bringIntoViewRequester = if (index == grabbedBouquetIndex.value) grabBiv else null,
                dragDropModifier = with(itemScope) { if (!isTv) Modifier.draggableHandle() else Modifier },
                longPressModifier = with(itemScope) { if (!isTv) Modifier.longPressDraggableHandle() else Modifier },
            )

    }
}
