/*
 * Builds the series browser as two panes: a left column of categories drawn from SeriesViewModel
 * flows, and a right pane showing the chosen category's series grid. Category editing works on
 * local copies (workingCats, workingHidden). These are filled each time edit mode turns on and are
 * written back through applyCatEdit only from the save dialog, so leaving without saving keeps the
 * view model's lists as they were. Remote and keyboard navigation goes through CategoryKeyHandler
 * and GridKeyHandler, which get the same focus requesters, list states and index holders that the
 * items update. Scroll positions are read from view model fields at first composition, and both
 * scroll states go to SeriesScrollSaver when the composable leaves.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.SingletonImageLoader
import com.bravebex.livepro.R
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.theme.Brand
import com.bravebex.livepro.ui.theme.BrandBlueBright
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.Outline
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.TextSecondary
import com.bravebex.livepro.ui.theme.TextTertiary
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * The SERIES tab, in the pattern of [MoviesContent]: Favorites and Recently watched, then the
 * portal's series categories (edited in place), and the selected category's grid.
 */
@Composable
fun SeriesContent(
    onSeriesClick: (SeriesItem) -> Unit,
    vm: SeriesViewModel = viewModel(),
    navTabFocus: FocusRequester? = null,
) {
    // Kept as State objects rather than delegated values because they are passed whole to the key
    // handlers and item helpers below, which read .value when they run.
    val allCats = vm.allCats.collectAsStateWithLifecycle()
    val hiddenCatNames = vm.hiddenCatNames.collectAsStateWithLifecycle()
    val catsLoading by vm.catsLoading.collectAsStateWithLifecycle()
    val catsError by vm.catsError.collectAsStateWithLifecycle()
    val series by vm.series.collectAsStateWithLifecycle()
    val selectedCat = vm.selectedCat.collectAsStateWithLifecycle()
    val editingCats = vm.editingCats.collectAsStateWithLifecycle()
    val favToast by vm.favToast.collectAsStateWithLifecycle()
    val isTv = LocalIsTv.current
    val scope = rememberCoroutineScope()

    // The category list starts at the index and offset held on the view model, not at the top.
    val catsListState = rememberLazyListState(vm.catsScrollIndex, vm.catsScrollOffset)
    // The grid's stored position belongs to one category id and is reused only when that category
    // is the selected one. Example: stored id 7 with index 40 and selected 7 opens the grid at
    // item 40; selected 9 opens it at item 0.
    val sameCat = selectedCat.value?.id == vm.gridScrollCategoryId
    val gridState = rememberLazyGridState(if (sameCat) vm.gridScrollIndex else 0, if (sameCat) vm.gridScrollOffset else 0)
    // The value returned by SeriesScrollSaver is this effect's dispose handler, run when the
    // composable leaves composition; it receives both scroll states and the selected category.
    DisposableEffect(Unit) { SeriesScrollSaver(vm, catsListState, gridState, selectedCat) }
    // Another category starts at the top; the saved one keeps its restored position once.
    LaunchedEffect(selectedCat.value?.id) {
        // Clearing the stored id after the first run means a later return to the same category
        // also starts at item 0. A null selection scrolls nothing but still clears the id.
        selectedCat.value?.id?.let { if (it != vm.gridScrollCategoryId) gridState.scrollToItem(0) }
        vm.gridScrollCategoryId = null
    }

    // Edit-mode copies of the category order and hidden names; the view model changes only when
    // the save dialog's first action runs.
    val workingCats = remember { mutableStateOf(emptyList<Category>()) }
    val workingHidden = remember { mutableStateOf(emptySet<String>()) }
    // Non-null while a category is picked up for moving; Back drops the grab first, before
    // offering to save.
    val grabbedIndex = remember { mutableStateOf<Int?>(null) }
    val menuCat = remember { mutableStateOf<Category?>(null) }
    val menuCatNeighborId = remember { mutableStateOf<String?>(null) }
    val restoreCatFocusId = remember { mutableStateOf<String?>(null) }
    val focusedCatIndex = remember { mutableStateOf(0) }
    val swallowOk = remember { mutableStateOf(false) }
    val focusedGridIndex = remember { mutableStateOf(0) }
    val pendingGridWrapId = remember { mutableStateOf<Int?>(null) }
    var showSaveDialog by remember { mutableStateOf(false) }
    val firstCatFocus = remember { FocusRequester() }
    val selectedCatFocus = remember { FocusRequester() }
    val grabFocus = remember { FocusRequester() }
    val grabBiv = remember { BringIntoViewRequester() }

    // Snapshots the live lists each time edit mode turns on, discarding any earlier unsaved
    // copies; nothing is reset when it turns off.
    LaunchedEffect(editingCats.value) {
        if (editingCats.value) { workingCats.value = allCats.value; workingHidden.value = hiddenCatNames.value; grabbedIndex.value = null }
    }
    // Enabled only while editing, so Back outside edit mode is left to other handlers.
    BackHandler(editingCats.value) { if (grabbedIndex.value != null) grabbedIndex.value = null else showSaveDialog = true }
    if (showSaveDialog) {
        // The first callback commits the working lists and then leaves edit mode; the second
        // leaves edit mode without applying them, and the copies are replaced at the next edit.
        SaveChangesDialog(
            { vm.applyCatEdit(workingCats.value, workingHidden.value); vm.toggleEditCats(); showSaveDialog = false },
            { vm.toggleEditCats(); showSaveDialog = false },
        )
    }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(248.dp).fillMaxHeight().background(SurfaceElevated)) {
                Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.content_series).uppercase(), Modifier.weight(1f).padding(vertical = 7.dp),
                        color = if (editingCats.value) Brand else TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // The edit button appears only once categories have loaded without error;
                    // while editing, it opens the save dialog instead of toggling straight out.
                    if (!catsLoading && catsError == null) RowActionIcon(Icons.Default.Edit,
                        stringResource(if (editingCats.value) R.string.cd_done_editing else R.string.cd_edit_categories),
                        if (editingCats.value) BrandBlueBright else TextSecondary,
                        { if (editingCats.value) showSaveDialog = true else vm.toggleEditCats() }, 30.dp, 16.dp)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Outline))
                when {
                    catsLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Brand) }
                    // catsError is a delegated value and can't be smart-cast, so !! is needed even
                    // after the null check in the condition.
                    catsError != null -> Text(catsError!!, Modifier.padding(16.dp), color = TextTertiary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    else -> {
                        // Remembered inside this branch, so the text is dropped while loading or
                        // the error is shown. The search bar is hidden while editing, where the
                        // search is not applied.
                        var catSearch by remember { mutableStateOf("") }
                        if (!editingCats.value) InListSearchBar(catSearch, { catSearch = it })
                        // Editing shows every working category, hidden ones included. Otherwise
                        // hidden names are removed and the search matches anywhere in the name
                        // ignoring case, e.g. "dram" keeps "Drama".
                        val displayCats = if (editingCats.value) workingCats.value
                            else allCats.value.filter { it.name !in hiddenCatNames.value && (catSearch.isBlank() || it.name.contains(catSearch, ignoreCase = true)) }
                        // Favorites and Recently watched stay first while editing.
                        val lockedN = if (editingCats.value) 2 else 0
                        // A move happens only when both indices are at or past lockedN and exist
                        // in workingCats, which is displayCats while editing. Example: with
                        // lockedN 2, dragging index 5 to 1 is ignored; 5 to 3 removes the item at
                        // 5, inserts it at 3 and shifts the old 3 and 4 down by one.
                        val reorderState = rememberReorderableLazyListState(catsListState) { from, to ->
                            if (from.index >= lockedN && to.index >= lockedN && from.index in workingCats.value.indices && to.index in workingCats.value.indices)
                                workingCats.value = workingCats.value.toMutableList().apply { add(to.index, removeAt(from.index)) }
                        }
                        // Preview key events reach this handler before the focused item does, so
                        // it can act on navigation keys for the whole list.
                        LazyColumn(state = catsListState, modifier = Modifier.fillMaxSize().onPreviewKeyEvent(
                            CategoryKeyHandler(displayCats, scope, lockedN, swallowOk, editingCats, focusedCatIndex, catsListState,
                                firstCatFocus, grabbedIndex, workingCats))) {
                            // Keyed by category id so items keep their identity while reordering;
                            // ReorderableItem uses the same key, and LazyColumn rejects duplicate
                            // keys.
                            itemsIndexed(displayCats, key = { _, c -> c.id }) { i, cat ->
                                ReorderableItem(reorderState, key = cat.id) { isDragging ->
                                    EditableCatItemContent(cat, i, firstCatFocus, grabFocus, selectedCatFocus, editingCats.value && i >= lockedN,
                                        grabBiv, isTv, editingCats, vm, displayCats, restoreCatFocusId, selectedCat, workingHidden, hiddenCatNames,
                                        grabbedIndex, menuCatNeighborId, menuCat, focusedCatIndex, isDragging)
                                }
                            }
                        }
                    }
                }
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(Outline))
            Column(Modifier.fillMaxSize().background(Canvas)) {
                PanelHeader(selectedCat.value?.name ?: stringResource(R.string.content_select_category))
                // Each SeriesState case replaces the grid pane's content below the header.
                when (val state = series) {
                    is SeriesViewModel.SeriesState.Idle -> Text(stringResource(R.string.series_select_to_browse), Modifier.padding(16.dp), color = TextTertiary, fontSize = 13.sp)
                    is SeriesViewModel.SeriesState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Brand) }
                    is SeriesViewModel.SeriesState.Err -> Text(state.msg, Modifier.padding(16.dp), color = TextTertiary, fontSize = 13.sp)
                    is SeriesViewModel.SeriesState.Ready -> {
                        // Remembered only in the Ready branch, so a pass through another state
                        // resets the filter to empty.
                        var query by remember { mutableStateOf("") }
                        // Grid indices refer to filtered, not state.list, both for focus tracking
                        // and for GridKeyHandler.
                        val filtered = state.list.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                        InListSearchBar(query, { query = it })
                        val imageLoader = SingletonImageLoader.get(LocalContext.current)
                        // TV uses a fixed column count from the screen width, clamped to 2..8: 960
                        // dp gives (960 - 366) / 144 = 4 with integer division, and 1920 dp gives
                        // 10, which is clamped to 8. Elsewhere the grid is adaptive and cols stays
                        // 0.
                        val cols = if (isTv) ((LocalConfiguration.current.screenWidthDp - 366) / 144).coerceIn(2, 8) else 0
                        LazyVerticalGrid(
                            columns = if (isTv) GridCells.Fixed(cols) else GridCells.Adaptive(110.dp), state = gridState,
                            horizontalArrangement = Arrangement.spacedBy(if (isTv) 24.dp else 8.dp),
                            verticalArrangement = Arrangement.spacedBy(if (isTv) 24.dp else 8.dp),
                            modifier = Modifier.fillMaxSize().onPreviewKeyEvent(GridKeyHandler(cols, filtered, scope, focusedGridIndex, allCats,
                                hiddenCatNames, selectedCat, catsListState, selectedCatFocus, gridState, pendingGridWrapId)),
                        ) {
                            // Keyed by seriesId. onFocused stores the index into filtered for the
                            // key handler, and a click records lastClickedSeriesId before handing
                            // the series to onSeriesClick.
                            itemsIndexed(filtered, key = { _, s -> s.seriesId }) { index, s ->
                                MovieGridCard(VodStream(s.seriesId, s.name, s.cover, s.rating, ""), imageLoader, 0f,
                                    onFocused = { focusedGridIndex.value = index }, onLongClick = ToggleFavAction(vm, s),
                                    onClick = { vm.lastClickedSeriesId = s.seriesId; onSeriesClick(s) })
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the panes inside the outer Box, so it overlays both at the bottom centre.
        favToast?.let {
            Text(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).background(Color(0xEE101828), RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
        }
        // Reorder closes the menu and enters edit mode unless already in it. Hide toggles the
        // category and sets the focus target to the stored neighbor id, while Dismiss sets it to
        // the category's own id.
        menuCat.value?.let { cat ->
            CategoryActionMenu(cat.name, onReorder = { menuCat.value = null; if (!editingCats.value) vm.toggleEditCats() },
                onHide = { menuCat.value = null; vm.toggleHideCat(cat); restoreCatFocusId.value = menuCatNeighborId.value },
                onDismiss = { restoreCatFocusId.value = cat.id; menuCat.value = null })
        }
    }
}
