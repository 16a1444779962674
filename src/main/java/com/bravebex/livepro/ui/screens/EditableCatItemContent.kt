/*
 * Draws one category row through EditableCatRow, working out its selected, hidden, editing and
 * grabbed flags from state shared by all rows, and passing callbacks that change that state. While
 * editing, hide toggles change workingHidden instead of hiddenCatNames. grabbedIndex holds a
 * single index for the whole list, so only the matching row shows as grabbed. On TV the reorder
 * menu opens by setting menuCat and a neighbour id; on touch the row gets drag handles. When
 * restoreCatFocusId names this row, the row requests focus and then clears the id.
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

/** One sortable row inside the categories list (long-press to grab & reorder). */
@Composable
internal fun ReorderableCollectionItemScope.EditableCatItemContent(cat: Category, index: Int,
                                firstCatFocus: FocusRequester, grabFocus: FocusRequester,
                                selectedCatFocus: FocusRequester, canReorderRow: Boolean,
                                grabBiv: BringIntoViewRequester, isTv: Boolean,
                                editingCats: State<Boolean>, vm: SeriesViewModel,
                                displayCats: List<Category>, restoreCatFocusId: MutableState<String?>,
                                selectedCat: State<Category?>, workingHidden: MutableState<Set<String>>,
                                hiddenCatNames: State<Set<String>>, grabbedIndex: MutableState<Int?>,
                                menuCatNeighborId: MutableState<String?>, menuCat: MutableState<Category?>,
                                focusedCatIndex: MutableState<Int>, isDragging: Boolean) {
    val eyeFocus = remember { FocusRequester() }
    // Menü kapanınca odağı bu satıra geri taşımak için (restoreCatFocusId) kullanılan odak hedefi.
    val catFocus = remember { FocusRequester() }
    val restoreToCat = restoreCatFocusId
    // Keyed on the id's value, so the effect runs again only when the value changes. Setting it
    // back to null after focusing means a later restore to this same row fires again.
    LaunchedEffect(restoreToCat.value) {
        if (restoreToCat.value == cat.id) {
            catFocus.requestFocus()
            restoreToCat.value = null
        }
    }
    // The hidden flag reads workingHidden while editing and hiddenCatNames otherwise, so edits
    // show at once without touching the saved set.
    EditableCatRow(
        cat.name,
        cat.id == selectedCat.value?.id,
        cat.name in if (editingCats.value) workingHidden.value else hiddenCatNames.value,
        editingCats.value,
        editingCats.value && grabbedIndex.value == index || isDragging,
        canReorderRow,
        isTv,
        remember(editingCats, vm, cat) { { if (!editingCats.value) vm.selectCategory(cat) } },
        remember(editingCats, cat) {
            {
                // Toggles membership. For example, with {"News"} and cat "News" the set becomes
                // {}, and a second tap adds the name back.
                if (editingCats.value) {
                    val isH = cat.name in workingHidden.value
                    workingHidden.value = if (isH) workingHidden.value - cat.name else workingHidden.value + cat.name
                }
            }
        },
        remember(canReorderRow, isTv, index) { { if (canReorderRow && !isTv) grabbedIndex.value = if (grabbedIndex.value == index) null else index } },
        remember(index, displayCats, cat, canReorderRow, isTv, editingCats) { {
            if (editingCats.value && canReorderRow && isTv) {
                // The grab is cleared before the menu opens, so no row stays grabbed behind it.
                grabbedIndex.value = null
                // Prefers the next row's id and falls back to the previous one. With 5 rows and
                // index 4, index 5 is out of range, so row 3's id is used. A list with one row
                // gives null.
                menuCatNeighborId.value = displayCats.getOrNull(index + 1)?.id ?: displayCats.getOrNull(index - 1)?.id
                menuCat.value = cat
            }
        } },
        remember(index) { { focusedCatIndex.value = index } },
        if (index == 0) firstCatFocus else catFocus,
        if (editingCats.value && grabbedIndex.value == index) grabFocus else null,
        if (canReorderRow) eyeFocus else null,
        if (!editingCats.value && cat.id == selectedCat.value?.id) selectedCatFocus else null,
        if (editingCats.value && grabbedIndex.value == index) grabBiv else null,
        if (canReorderRow && !isTv) Modifier.draggableHandle() else Modifier,
        if (canReorderRow && !isTv) Modifier.longPressDraggableHandle() else Modifier,
    )
}
