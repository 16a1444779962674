/*
 * Draws one category row in a reorderable list and passes it to LiveCatRow. The row's selected,
 * hidden and lifted flags come from the constructor values and shared mutable states. Callbacks
 * are built from small action objects, each given the shared states it reads or writes. They are
 * remembered, so they are rebuilt only when their keyed inputs change. While editing, hidden names
 * come from the working set, and the focus requesters switch from the row to the eye and grab-mode
 * targets.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.bravebex.livepro.network.Category
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class LiveCatItemContent(
    private val cat: Category,
    private val selectedCat: Category?,
    private val editing: Boolean,
    private val hiddenCatNames: Set<String>,
    private val index: Int,
    private val grabFocus: FocusRequester,
    private val selectedCatFocus: FocusRequester,
    private val grabBiv: BringIntoViewRequester,
    private val isTv: Boolean,
    private val onSelectCat: (Category) -> Unit,
    private val displayCats: List<Category>,
    private val restoreCatFocusIdState: MutableState<String?>,
    private val workingHiddenState: MutableState<Set<String>>,
    private val grabbedIndexState: MutableState<Int?>,
    private val menuCatNeighborIdState: MutableState<String?>,
    private val menuCatState: MutableState<Category?>,
    private val focusedCatKeyState: MutableState<String?>
) {
    /**
     * Called for each item by the reorderable list, with that item's scope and whether the row is
     * being dragged.
     */
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, isDragging: Boolean) {
        // Remembered, so each row keeps the same requesters across recomposition. eyeFocus is
        // passed only while editing, and catFocus only when not editing.
        val eyeFocus = remember { FocusRequester() }
        val catFocus = remember { FocusRequester() }

        // Keyed on cat, so the block is rebuilt when the row shows another category. The
        // LaunchedEffect restarts it whenever the restore id changes and cancels the previous run.
        val restoreFocus: suspend CoroutineScope.() -> Unit =
            remember(cat) { { restoreCatFocusEffect(cat, restoreCatFocusIdState, catFocus) } }
        LaunchedEffect(restoreCatFocusIdState.value, block = restoreFocus)
        val isSelected = selectedCat?.id == cat.id
        // While editing, visibility follows the unsaved working set, so toggling the eye updates
        // the row at once. Otherwise the saved hiddenCatNames apply. Matching is by category name,
        // not id.
        val hiddenUi = if (editing) workingHiddenState.value else hiddenCatNames
        val hidden = hiddenUi.contains(cat.name)
        // A row is grabbed only in edit mode when its index equals the grabbed index. For example,
        // grabbed index 3 lifts only the row at index 3. A null grabbed index lifts no row unless
        // a drag is in progress.
        val grabbed = editing && grabbedIndexState.value == index
        val rowLifted = grabbed || isDragging

        val itemBiv = if (grabbed) grabBiv else null
        // Touch drag handles are added only when editing on a non-TV device. Otherwise a plain
        // Modifier is passed and no handle is attached.
        val dragHandleModifier =
            if (editing && !isTv) {
                with(scope) { Modifier.draggableHandle() }
            } else {
                Modifier
            }
        val longPressHandleModifier =
            if (editing && !isTv) {
                with(scope) { Modifier.longPressDraggableHandle() }
            } else {
                Modifier
            }
        val onCatRowClick = remember(editing, onSelectCat, cat) { onClick@{
            CatSelectAction(editing, onSelectCat, cat)()
        } }
        val onToggleHidden = remember(editing, cat) { { ToggleHiddenCatAction(editing, cat, workingHiddenState)() } }
        val onStartGrabIndex = remember(editing, isTv, index) { { GrabIndexAction(editing, isTv, index, grabbedIndexState)() } }
        val onOpenCatMenuRow =
            remember(editing, displayCats, index, cat, isTv) {
                { CatMenuAction(editing, displayCats, index, cat, isTv, menuCatNeighborIdState, menuCatState, grabbedIndexState)() }
            }
        val onCatFocused =
            remember(cat) { { FocusCatAction(cat, focusedCatKeyState)() } }
        LiveCatRow(
            cat = cat,
            isSelected = isSelected,
            isHidden = hidden,
            editing = editing,
            rowLifted = rowLifted,
            onClick = onCatRowClick,
            onEyeClick = onToggleHidden,
            onDpadReorderUp = onStartGrabIndex,
            onDpadReorderMenu = onOpenCatMenuRow,
            onRowFocused = onCatFocused,
            isTv = isTv,
            rowFocus = if (editing) null else catFocus,
            grabModeFocus = if (grabbed) grabFocus else null,
            grabEyeFocus = if (editing) eyeFocus else null,
            selectedRowFocus = if (!editing && selectedCat?.id == cat.id) selectedCatFocus else null,
            catEditBroughtIntoView = itemBiv,
            dragHandleModifier = dragHandleModifier,
            longPressHandleModifier = longPressHandleModifier
        )
    }
}
