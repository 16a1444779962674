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
) {
    /**
     * TV moves rows by grabbing them with keys. Touch drags them via handles instead.
     */
    @Composable
    operator fun invoke(itemScope: ReorderableCollectionItemScope, isDragging: Boolean) {
            val bq = bouquetCategory(bouquet)
            LiveCatRow(
                cat = bq, isSelected = false, isHidden = false,
                editing = true, rowLifted = index == grabbedBouquetIndex.value || isDragging,
                onClick = remember { EmptyCallbackA }, onEyeClick = remember { EmptyCallbackB }, onDpadReorderUp = remember(isTv, index) { ToggleGrabAction1(isTv, index, grabbedBouquetIndex) }, onDpadReorderMenu = remember(isTv, index) { ToggleGrabAction2(isTv, index, grabbedBouquetIndex) }, isTv = isTv,
                onRowFocused = {}, rowFocus = null, grabEyeFocus = null, selectedRowFocus = null,
                grabModeFocus = if (index == grabbedBouquetIndex.value) grabFocus else null, catEditBroughtIntoView = if (index == grabbedBouquetIndex.value) grabBiv else null,
                dragHandleModifier = with(itemScope) { if (!isTv) Modifier.draggableHandle() else Modifier },
                longPressHandleModifier = with(itemScope) { if (!isTv) Modifier.longPressDraggableHandle() else Modifier },
            )

    }
}
