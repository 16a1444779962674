/*
 * Renders one category row, in browse or edit mode, by deriving its flags and focus targets from
 * shared state holders and passing them, with prebuilt click actions, to EditableCatRow. Each call
 * reads the current editing, selection, hidden and grabbed values, so a change in any of them
 * recomposes the row. The reorderable scope supplies the drag modifiers, and isDragging dims the
 * row during a touch drag.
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
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * One row of the reorderable category list in MoviesScreen.
 */
internal class EditableCatItem(
    private val cat: Category,
    private val index: Int,
    private val firstCatFocus: FocusRequester,
    private val grabFocus: FocusRequester,
    private val selectedCatFocus: FocusRequester,
    private val canReorderRow: Boolean,
    private val grabBiv: BringIntoViewRequester,
    private val isTv: Boolean,
    private val editingCats: State<Boolean>,
    private val vm: MoviesViewModel,
    private val displayCats: List<Category>,
    private val restoreCatFocusId: MutableState<String?>,
    private val selectedCat: State<Category?>,
    private val workingHidden: MutableState<Set<String>>,
    private val hiddenCatNames: State<Set<String>>,
    private val grabbedIndex: MutableState<Int?>,
    private val menuCatNeighborId: MutableState<String?>,
    private val menuCat: MutableState<Category?>,
    private val focusedCatIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, isDragging: Boolean) {
        // Per-row requesters survive recomposition; the eye one is attached only when the row can
        // be reordered.
        val eyeFocus = remember { FocusRequester() }
        val catFocus = remember { FocusRequester() }
        val ri = readRestoreCatFocusId(restoreCatFocusId)
        // Keyed on the value read just above, so restoreCatFocus runs again each time the restore
        // id changes rather than on every recomposition.
        LaunchedEffect(ri) { restoreCatFocus(cat, restoreCatFocusId, catFocus) }
        val name = cat.name
        val isSelected = cat.id == readSelectedCat(selectedCat)?.id
        // While editing, visibility comes from the working set being edited; otherwise it comes
        // from the committed hidden names.
        val isHidden = if (readEditingCats(editingCats)) workingHidden.value.contains(cat.name)
                       else readHiddenCatNames(hiddenCatNames).contains(cat.name)
        val showAlways = readEditingCats(editingCats)
        val isGrabbed = showAlways && readGrabbedIndex(grabbedIndex) == index
        // The row is shown dimmed when it is the grabbed row in edit mode or while it is being
        // dragged by touch.
        val rowDim = (showAlways && isGrabbed) || isDragging
        // First row takes the initial focus.
        val fr = when {
            index == 0 -> firstCatFocus
            else -> catFocus
        }
        // Example: while editing with grabbedIndex 2, row 2 gets grabFocus and grabBiv, while rows
        // 0 and 1 get neither.
        val grabFr = when {
            showAlways && isGrabbed -> grabFocus
            else -> null
        }
        val selectFr = when {
            // Only the selected row, and only outside edit mode, carries selectedCatFocus, so a
            // focus request aimed at it lands on the current selection.
            !showAlways && cat.id == readSelectedCat(selectedCat)?.id -> selectedCatFocus
            else -> null
        }
        // Eye/visibility button gets its own focus requester when the row can be reordered.
        val eyeFr = when {
            canReorderRow -> eyeFocus
            else -> null
        }
        // Only the grabbed row is brought into view while editing.
        val scrollToView = when {
            showAlways && isGrabbed -> grabBiv
            else -> null
        }
        // Touch drag handles only on non-TV devices when the row can be reordered.
        val draggableModifier = if (canReorderRow && !isTv) {
            // draggableHandle starts a drag on touch, while longPressDraggableHandle below waits
            // for a long press; TV rows and rows that cannot be reordered get a plain Modifier, so
            // no gesture is attached.
            with(scope) { Modifier.draggableHandle() }
        } else {
            Modifier
        }
        val longPressDraggableModifier = if (canReorderRow && !isTv) {
            with(scope) { Modifier.longPressDraggableHandle() }
        } else {
            Modifier
        }
        // The keys include the State holders themselves, not their values, so toggling edit mode
        // does not rebuild these actions; only a new cat, index or flag does.
        val onEdit = remember(editingCats, vm, cat) {
            SelectCategoryAction(vm, cat, editingCats)
        }
        val onHide = remember(editingCats, cat) {
            ToggleHiddenAction(cat, editingCats, workingHidden)
        }
        val onGrab = remember(canReorderRow, isTv, index) {
            GrabRowAction(canReorderRow, isTv, index, grabbedIndex)
        }
        val onMenu = remember(
            editingCats, index, displayCats, cat, canReorderRow, isTv,
        ) {
            RowMenuAction(index, displayCats, cat, canReorderRow, isTv, editingCats, menuCatNeighborId, menuCat, grabbedIndex)
        }
        val onFocus = remember(index) {
            FocusCategoryAction(index, focusedCatIndex)
        }
        // isGrabbed receives the dim flag, so a touch-dragged row also looks grabbed; the menu
        // button appears only on TV, where touch dragging is off.
        EditableCatRow(
            name = name, isSelected = isSelected, isHidden = isHidden,
            editing = showAlways, isGrabbed = rowDim, canReorder = canReorderRow,
            showMenuButton = isTv,
            onEdit = onEdit,
            onHide = onHide,
            onGrab = onGrab,
            onMenu = onMenu,
            onFocus = onFocus,
            focusRequester = fr, grabFocusRequester = grabFr, eyeFocusRequester = eyeFr,
            selectFocusRequester = selectFr, scrollToView = scrollToView,
            dragHandle = draggableModifier,
            longPressDragHandle = longPressDraggableModifier,
        )
    }
}
