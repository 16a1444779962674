/*
 * Renders one bouquet as an editable, reorderable category row whose lifted look and focus hooks
 * depend on the shared grabbedBouquetIndex. On TV, the D-pad up and menu callbacks toggle that
 * index through ToggleGrabAction, and LiveCatsKeyHandler then moves the grabbed bouquet with
 * Up/Down. On non-TV devices the reorderable library's drag and long-press handles are attached
 * instead.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bravebex.livepro.data.Bouquet
import sh.calvin.reorderable.ReorderableCollectionItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class BouquetReorderItem(
    val bouquet: Bouquet,
    val index: Int,
    val grabFocus: FocusRequester,
    val grabBiv: BringIntoViewRequester,
    val isTv: Boolean,
    val grabbedBouquetIndex: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: ReorderableCollectionItemScope, isDragging: Boolean) {
            val bq = bouquetCategory(bouquet)
            // The row is lifted when it is the grabbed index or the library reports a drag. Only
            // the grabbed row gets grabFocus and grabBiv, so at most one row holds them. The
            // actions are remembered per isTv and index, so they are rebuilt when the row's
            // position changes.
            LiveCatRow(
                cat = bq, isSelected = false, isHidden = false,
                editing = true, rowLifted = index == grabbedBouquetIndex.value || isDragging,
                onClick = remember { EmptyCallback }, onEyeClick = remember { EmptyCallback }, onDpadReorderUp = remember(isTv, index) { ToggleGrabAction(isTv, index, grabbedBouquetIndex) }, onDpadReorderMenu = remember(isTv, index) { ToggleGrabAction(isTv, index, grabbedBouquetIndex) }, isTv = isTv,
                onRowFocused = {}, rowFocus = null, grabEyeFocus = null, selectedRowFocus = null,
                grabModeFocus = if (index == grabbedBouquetIndex.value) grabFocus else null, catEditBroughtIntoView = if (index == grabbedBouquetIndex.value) grabBiv else null,
                dragHandleModifier = with(itemScope) { if (!isTv) Modifier.draggableHandle() else Modifier },
                longPressHandleModifier = with(itemScope) { if (!isTv) Modifier.longPressDraggableHandle() else Modifier },
            )

    }
}
