/*
 * Renders a two-pane movies browser, with a category list on the left and a poster grid for the
 * selected category on the right, both fed by flows collected from MoviesViewModel. The view model
 * owns the categories, hidden names, selection, movie load state, playback positions and saved
 * scroll offsets. The composable keeps focus and edit-mode state locally and writes scroll offsets
 * back when it leaves composition. Edit mode copies the order and hidden set into a draft, which
 * D-pad grabs or touch drags reorder, and the draft reaches the view model only when the save
 * dialog confirms. Key handlers add wraparound and cross-pane D-pad moves, and the helpers below
 * wrap the same state reads and writes and supply the card, row and header pieces.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.theme.SelectedFill
import com.bravebex.livepro.ui.theme.TextPrimary
import com.bravebex.livepro.data.playbackKey
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.components.PositionFocusedItemInLazyLayout
import com.bravebex.livepro.ui.theme.Brand
import com.bravebex.livepro.ui.theme.BrandBlueBright
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.Outline
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.TextSecondary
import com.bravebex.livepro.ui.theme.TextTertiary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravebex.livepro.data.PlaybackPos
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import coil3.ImageLoader
import com.bravebex.livepro.ui.components.TvSearchField
import com.bravebex.livepro.ui.theme.outline
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.brand
import com.bravebex.livepro.ui.theme.surfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary

private const val MOV_FAV_CAT_ID = "__fav_movies__"
/**
 * Number of leading categories that stay fixed while editing. Rows below this index cannot be
 * grabbed, dragged, moved into or hidden, and a grab started from the menu on one of them is
 * dropped.
 */
private const val MOV_LOCKED_PREFIX = 2
private const val MOV_RECENT_CAT_ID = "__recent_movies__"

/**
 * Draws the movies screen. onMovieClick receives a clicked movie only after its id is stored as
 * lastClickedMovieId. navTabFocus, when given, takes focus on Back from the category side.
 */
@Composable
fun MoviesContent(
    onMovieClick: (VodStream) -> Unit,
    vm: MoviesViewModel = viewModel(),
    navTabFocus: FocusRequester? = null,
) {
    // Each flow is collected with collectAsStateWithLifecycle, so reading these delegates
    // recomposes the screen whenever the view model emits.
    val allCats by vm.allCats.collectAsStateWithLifecycle()
    val hiddenCatNames by vm.hiddenCatNames.collectAsStateWithLifecycle()
    val catsLoading by vm.catsLoading.collectAsStateWithLifecycle()
    val catsError by vm.catsError.collectAsStateWithLifecycle()
    val movies by vm.movies.collectAsStateWithLifecycle()
    val selectedCat by vm.selectedCat.collectAsStateWithLifecycle()
    val editingCats by vm.editingCats.collectAsStateWithLifecycle()
    val positions by vm.positions.collectAsStateWithLifecycle()
    val favToast by vm.favToast.collectAsStateWithLifecycle()

    // Reload the saved positions whenever this screen is shown.
    LaunchedEffect(Unit) { vm.refreshPositions() }

    // firstCatFocus is attached to row 0 of the category list.
    val firstCatFocus  = remember { FocusRequester() }
    // Runs when catsLoading changes and focuses row 0 once loading ends. runCatching covers
    // requestFocus throwing when no composed row carries the requester, such as in the error
    // state.
    LaunchedEffect(catsLoading) { if (!catsLoading) runCatching { firstCatFocus.requestFocus() } }
    val selectedCatFocus = remember { FocusRequester() }
    // Focus the previously clicked movie card; its id is captured once when this screen enters composition.
    val restoreFocusId = remember { vm.lastClickedMovieId }
    // The requester that the card matching restoreFocusId carries until focusRestored turns true.
    val restoreFocus = remember { FocusRequester() }
    var focusRestored by remember { mutableStateOf(false) }
    // delay(250) gives the movie state and grid time to compose the card before focus is
    // requested. focusRestored is set even when the request fails, so the card stops carrying
    // restoreFocus after one attempt.
    LaunchedEffect(restoreFocusId) {
        if (restoreFocusId != null && !focusRestored) {
            delay(250)
            runCatching { restoreFocus.requestFocus() }
            focusRestored = true
        }
    }

    // Scroll state, restored from the view model.
    val catsListState = rememberLazyListState(vm.catsScrollIndex, vm.catsScrollOffset)
    // Grid scroll is restored only when returning to the same category the VM remembered;
    // switching categories resets to top.
    val sameCat = selectedCat?.id == vm.gridScrollCategoryId
    val gridState = rememberLazyGridState(if (sameCat) vm.gridScrollIndex else 0, if (sameCat) vm.gridScrollOffset else 0)

    // Persist scroll whenever this composable leaves composition.
    DisposableEffect(Unit) {
        // The values are read at disposal time, so the last scroll positions and the current
        // category id are stored. gridScrollCategoryId records which category the saved grid
        // offsets belong to.
        onDispose {
            vm.catsScrollIndex = catsListState.firstVisibleItemIndex; vm.catsScrollOffset = catsListState.firstVisibleItemScrollOffset
            vm.gridScrollIndex = gridState.firstVisibleItemIndex; vm.gridScrollOffset = gridState.firstVisibleItemScrollOffset; vm.gridScrollCategoryId = selectedCat?.id
        }
    }
    // Reset grid scroll when the active category changes.
    LaunchedEffect(selectedCat?.id) {
        val id = selectedCat?.id
        // The saved category is skipped, so the scroll position restored above is not reset on
        // first composition; it is then forgotten, so a later return to it starts at the top.
        if (id != null && id != vm.gridScrollCategoryId) gridState.scrollToItem(0)
        vm.gridScrollCategoryId = null
    }

    // Read once here. On TV no drag handles are shown, and the grid uses a fixed column count.
    val isTv = LocalIsTv.current

    // ── Edit-mode state ───────────────────────────────────────────────────────
    var workingCats   by remember { mutableStateOf<List<Category>>(emptyList()) }
    // workingCats and workingHidden form the edit draft. allCats and hiddenCatNames in the view
    // model stay untouched until the save dialog commits.
    var workingHidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Index into workingCats of the row being moved with the D-pad, or null when no row is
    // grabbed.
    var grabbedIndex by remember { mutableStateOf<Int?>(null) }
    // Category id set by the category menu before editingCats flips; consumed by the
    // editingCats LaunchedEffect to determine which category to start grabbed on.
    var pendingGrabCatId by remember { mutableStateOf<String?>(null) }
    // Category whose long-press menu is open. Null keeps the menu closed.
    var menuCat            by remember { mutableStateOf<Category?>(null) }
    // Id of the row after the long-pressed one (or before it, for the last row), captured when the
    // menu opens so that focus has somewhere to go after the category is hidden.
    var menuCatNeighborId  by remember { mutableStateOf<String?>(null) }
    // A row whose id matches this value requests focus on its own rowFocus once it composes, then
    // clears the value.
    var restoreCatFocusId  by remember { mutableStateOf<String?>(null) }
    // Index within the list currently shown, updated by each row's onFocusChanged. The OK-hold
    // grab and the down-wrap read it.
    var focusedCatIndex    by remember { mutableStateOf(0) }
    var showSaveDialog     by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // grabBiv and grabFocus are attached only to the row at grabbedIndex, so each grab or move
    // retargets them to the new position.
    val grabBiv = remember { BringIntoViewRequester() }
    val grabFocus = remember { FocusRequester() }

    // When a category is grabbed, bring its row into view and then focus it.
    LaunchedEffect(grabbedIndex) {
        if (grabbedIndex != null) {
            runCatching { grabBiv.bringIntoView() }
            delay(30)
            runCatching { grabFocus.requestFocus() }
        }
    }
    // Transient guard: absorb D-pad-centre events that are still in flight after a grab starts.
    var swallowOk by remember { mutableStateOf(false) }
    // After a hold-to-grab, swallowOk stays true for 1500 ms. During that time the panel's key
    // handler consumes every OK or Enter event, so the held key does not also click the newly
    // grabbed row.
    LaunchedEffect(swallowOk) { if (swallowOk) { delay(1500); swallowOk = false } }

    // True while any descendant of the two-panel row holds focus. It gates the Back handler that
    // returns to the nav tabs.
    var contentHasFocus by remember { mutableStateOf(false) }

    // ── Grid keyboard navigation ──────────────────────────────────────────────
    var gridHasFocus      by remember { mutableStateOf(false) }
    // Index within filtered of the last card that gained focus.
    var focusedGridIndex  by remember { mutableStateOf(0) }
    // Movie id of the card that should take gridWrapFocus after a right-edge wrap. It is null when
    // no wrap is pending.
    var pendingGridWrapId by remember { mutableStateOf<Int?>(null) }
    val gridWrapFocus     = remember { FocusRequester() }

    // The 40 ms pause lets the scroll to the next index compose the target card with gridWrapFocus
    // attached. The id is then cleared, so the card drops the requester.
    LaunchedEffect(pendingGridWrapId) {
        if (pendingGridWrapId != null) {
            delay(40)
            runCatching { gridWrapFocus.requestFocus() }
            pendingGridWrapId = null
        }
    }

    // The category filter text is held here and not in the view model, so it starts empty each
    // time the screen enters composition.
    var catSearch by remember { mutableStateOf("") }
    // Browsing list: hidden names are removed first, then a case-insensitive substring match
    // applies. For example, with Kids hidden and the search act, only names containing act remain,
    // such as Action or Action Classics.
    val browseCats = allCats.filter { it.name !in hiddenCatNames }
        .let { list -> if (catSearch.isBlank()) list else list.filter { it.name.contains(catSearch, ignoreCase = true) } }
    // Scrolls the category list to the selected category and focuses it.
    fun goToCategory() {
        // The index counts over the list browsing shows. When no category is selected or it is
        // hidden or filtered out, it is -1, and only focus is requested.
        val idx = browseCats.indexOfFirst { it.id == selectedCat?.id }
        scope.launch {
            // scrollToItem places the row at the top of the viewport before focus is requested, so
            // the selected row is composed when the requester fires.
            if (idx >= 0) runCatching { catsListState.scrollToItem(idx) }
            runCatching { selectedCatFocus.requestFocus() }
        }
    }

    // Back from the content area returns to the nav tabs; back from the grid returns to the
    // selected category.
    BackHandler(contentHasFocus && !gridHasFocus && !editingCats) { runCatching { navTabFocus?.requestFocus() } }
    // The two Back handlers exclude each other through gridHasFocus. Both are disabled in edit
    // mode, where the edit-mode handler takes Back.
    BackHandler(gridHasFocus && !editingCats) { goToCategory() }

    // Copy the current order and hidden set into the working state when editing starts.
    LaunchedEffect(editingCats) {
        // toList and toSet give the draft its own collections. For example, a menu-picked id found
        // at index 5 starts grabbed on 5, while one found at index 1, or not found (-1), leaves
        // grabbedIndex null.
        if (editingCats) {
            workingCats = allCats.toList()
            workingHidden = hiddenCatNames.toSet()
            // If a category was picked from the menu, start grabbed on it; otherwise, or for a
            // locked one, start fresh.
            grabbedIndex = pendingGrabCatId?.let { id ->
                workingCats.indexOfFirst { it.id == id }
            }?.takeIf { it >= MOV_LOCKED_PREFIX }
            // Cleared so that a later entry into edit mode from the header icon does not reuse the
            // old pick.
            pendingGrabCatId = null
        }
    }
    BackHandler(editingCats) {
        // The first Back releases a grab, and a Back with nothing grabbed asks whether to save.
        if (grabbedIndex != null) grabbedIndex = null
        else showSaveDialog = true
    }

    if (showSaveDialog) {
        // The first callback commits the draft and then leaves edit mode. The second leaves edit
        // mode without committing, so the draft is discarded.
        SaveChangesDialog(
            { vm.applyCatEdit(workingCats, workingHidden); vm.toggleEditCats(); showSaveDialog = false },
            { vm.toggleEditCats(); showSaveDialog = false },
        )
    }

    // A Box, so the favourites toast and the category menu can be layered over the two panels.
    Box(modifier = Modifier.fillMaxSize()) {

        // hasFocus is true when this row or any child is focused, which lets contentHasFocus cover
        // both panels.
        Row(Modifier.fillMaxSize().onFocusChanged { contentHasFocus = it.hasFocus }) {

            // ── LEFT: Category panel ─────────────────────────────────────────
            Column(Modifier.width(248.dp).fillMaxHeight().background(SurfaceElevated)) {

                // Header row: label + edit icon
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label turns Brand-coloured while editing, as the edit-mode cue in the
                    // header.
                    Text(
                        stringResource(R.string.content_movies).uppercase(),
                        modifier = Modifier.weight(1f).padding(vertical = 7.dp),
                        color = if (editingCats) Brand else TextSecondary,
                        fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                    )
                    // The edit icon is hidden while loading and on error, so edit mode can only
                    // start from a loaded category list.
                    if (!catsLoading && catsError == null) {
                        // While editing, the icon opens the save dialog rather than toggling
                        // directly, so leaving edit mode always passes through commit or discard.
                        RowActionIcon(
                            icon = Icons.Default.Edit,
                            label = if (editingCats) stringResource(R.string.cd_done_editing) else stringResource(R.string.cd_edit_categories),
                            tint  = if (editingCats) BrandBlueBright else TextSecondary,
                            onClick = {
                                if (editingCats) showSaveDialog = true
                                else vm.toggleEditCats()
                            },
                            width = 30.dp, height = 16.dp,
                        )
                    }
                }
                // Full-width separator
                Box(Modifier.fillMaxWidth().height(1.dp).background(Outline))

                // Loading wins over error, and the list shows only when neither applies.
                when {
                    catsLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator(Modifier.padding(16.dp), color = Brand)
                    }
                    catsError != null -> Box(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) {
                        Text(catsError!!, color = TextTertiary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                    else -> {
                        // Search bar, hidden while editing
                        if (!editingCats) {
                            // Because search is hidden while editing, the edit list is never
                            // filtered, and row indices always match positions in workingCats.
                            InListSearchBar(catSearch, { catSearch = it })
                        }

                        // List source: working set while editing, filtered/searched view while browsing.
                        val listSource: List<Category> = if (editingCats) {
                            workingCats
                        } else {
                            browseCats
                        }

                        // Two while editing and zero while browsing, where no drag handle or grab
                        // exists.
                        val catLockedN = if (editingCats) MOV_LOCKED_PREFIX else 0
                        // Applies a drag move to the draft with removeAt and add. Moves that touch
                        // the locked prefix or fall outside workingCats are ignored. For example,
                        // from 4 to 2 on [A,B,C,D,E] gives [A,B,E,C,D].
                        val reorderState = rememberReorderableLazyListState(catsListState) { from, to ->
                            if (from.index >= catLockedN && to.index >= catLockedN &&
                                from.index in workingCats.indices && to.index in workingCats.indices
                            ) {
                                workingCats = workingCats.toMutableList().apply { add(to.index, removeAt(from.index)) }
                            }
                        }

                        // A preview handler on the panel sees D-pad keys before the focused row
                        // does, so it can grab, move and wrap before the row's own click handling.
                        Box(Modifier.fillMaxSize()
                            .onPreviewKeyEvent { event ->
                                val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter
                                // Checked before the KeyDown filter, so both the down and up
                                // events of the in-flight OK press are consumed.
                                if (isOk && swallowOk) return@onPreviewKeyEvent true
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                val grabbed = grabbedIndex
                                when {
                                    // Holding OK while editing grabs the focused category.
                                    editingCats && isOk && grabbed == null && event.nativeKeyEvent.repeatCount > 0 -> {
                                        if (focusedCatIndex >= catLockedN) {
                                            grabbedIndex = focusedCatIndex
                                            swallowOk = true
                                        }
                                        true
                                    }
                                    // UP/DOWN move the grabbed category.
                                    editingCats && grabbed != null && (event.key == Key.DirectionUp || event.key == Key.DirectionDown) -> {
                                        // For example, grabbed 3 with UP gives target 2, which is
                                        // allowed. Grabbed 2 with UP gives 1, which is below the
                                        // prefix, so nothing moves. Consuming the key keeps focus
                                        // on the grabbed row, and the grab effect refocuses it at
                                        // its new index.
                                        val target = if (event.key == Key.DirectionUp) grabbed - 1 else grabbed + 1
                                        if (target >= catLockedN && target < workingCats.size) {
                                            workingCats = workingCats.toMutableList().apply { add(target, removeAt(grabbed)) }
                                            grabbedIndex = target
                                        }
                                        true
                                    }
                                    // DOWN on the last category wraps to the first one.
                                    !editingCats && event.key == Key.DirectionDown && listSource.size > 1 && focusedCatIndex == listSource.lastIndex -> {
                                        scope.launch {
                                            runCatching { catsListState.scrollToItem(0) }
                                            runCatching { firstCatFocus.requestFocus() }
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }) {
                        // The search bar sits outside this LazyColumn, so lazy item indices equal
                        // indices in listSource, which the reorder callback relies on.
                        LazyColumn(
                            state           = catsListState,
                                modifier        = Modifier.fillMaxSize(),
                        ) {
                                // Keying by category id keeps each row's remembered state with its
                                // category across reorders and matches the ReorderableItem key.
                                itemsIndexed(listSource, key = { _, cat -> cat.id }) { i, cat ->
                                ReorderableItem(reorderState, key = cat.id) { isDragging ->
                                    val isGrabbed   = editingCats && grabbedIndex == i
                                    // The selection highlight is off while editing, and grabbing
                                    // is only possible while editing.
                                    val isSelected  = !editingCats && cat.id == selectedCat?.id
                                    // Each row's own requester, used by restoreCatFocusId to focus
                                    // a specific category.
                                    val rowFocus    = remember { FocusRequester() }
                                    // Order matters here. A grabbed row must carry grabFocus so
                                    // the grab effect can focus it. Row 0 keeps firstCatFocus
                                    // here; when selected it also carries the selected-row
                                    // requester, through its modifier.
                                    val requester = when {
                                        isGrabbed  -> grabFocus
                                        i == 0     -> firstCatFocus
                                        isSelected -> selectedCatFocus
                                        else       -> null
                                    }
                                    // Only the matching row launches this effect. It focuses
                                    // itself once and clears the id, which removes the effect on
                                    // the next composition.
                                    if (cat.id == restoreCatFocusId) {
                                        LaunchedEffect(restoreCatFocusId) {
                                            runCatching { rowFocus.requestFocus() }
                                            restoreCatFocusId = null
                                        }
                                    }
                                    // In edit mode, hidden is read from the draft, so a toggled
                                    // eye shows before saving.
                                    CategoryRow(
                                        label = cat.name,
                                        selected = isSelected,
                                        isGrabbed = isGrabbed,
                                        isDragging = isDragging,
                                        hidden = cat.name in (if (editingCats) workingHidden else hiddenCatNames),
                                        dragHandleModifier = if (editingCats && !isTv && i >= MOV_LOCKED_PREFIX)
                                            Modifier.draggableHandle() else Modifier,
                                        dragIconDescription = stringResource(R.string.cd_drag_to_reorder),
                                        modifier = Modifier
                                            .focusRequester(rowFocus)
                                            .then(if (isSelected && i == 0) Modifier.focusRequester(selectedCatFocus) else Modifier)
                                            .then(if (isGrabbed) Modifier.bringIntoViewRequester(grabBiv) else Modifier)
                                            .onFocusChanged { if (it.isFocused) focusedCatIndex = i },
                                        focusRequester = requester,
                                        onClick = {
                                            if (editingCats) {
                                                // A tap on an unlocked row grabs it, and a tap on
                                                // the already grabbed row releases it.
                                                if (i >= MOV_LOCKED_PREFIX) grabbedIndex = if (grabbedIndex == i) null else i
                                            } else {
                                                vm.selectCategory(cat)
                                            }
                                        },
                                        onLongPress = {
                                            if (editingCats) {
                                                if (i >= MOV_LOCKED_PREFIX) {
                                                    // A long press in edit mode toggles the name in the
                                                    // hidden draft. Rows in the locked prefix cannot be
                                                    // hidden.
                                                    workingHidden = if (cat.name in workingHidden) workingHidden - cat.name else workingHidden + cat.name
                                                }
                                            } else {
                                                // For example, a long press on row 3 of 5 stores the
                                                // id of row 4, and on the last row it stores the id
                                                // of the row before. With a single row it stores
                                                // null.
                                                menuCatNeighborId = listSource.getOrNull(i + 1)?.id ?: listSource.getOrNull(i - 1)?.id
                                                menuCat = cat
                                            }
                                        },
                                    )
                                    }  // end ReorderableItem
                            }
                        }
                        }
                    }
                }
            }

            // A 1 dp vertical divider between the two panels.
            Box(Modifier.width(1.dp).fillMaxHeight().background(Outline))

            // ── RIGHT: Movies panel ───────────────────────────────────────────
            Column(Modifier.fillMaxSize().background(Canvas)) {
                // Falls back to a prompt string when no category is selected.
                PanelHeader(selectedCat?.name ?: stringResource(R.string.content_select_category))

                when (val state = movies) {
                    is MoviesViewModel.MoviesState.Idle -> Box(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) {
                        Text(
                            stringResource(R.string.movies_select_to_browse),
                            color = TextTertiary, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
                    }

                    is MoviesViewModel.MoviesState.Loading ->
                        Box(Modifier.fillMaxSize(), Alignment.Center) {
                            CircularProgressIndicator(Modifier.padding(16.dp), color = Brand)
                        }

                    is MoviesViewModel.MoviesState.Err ->
                        Box(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) {
                            Text(state.msg, color = TextTertiary, fontSize = 13.sp, textAlign = TextAlign.Center)
                        }

                    is MoviesViewModel.MoviesState.Ready -> {
                        // Remembered inside the Ready branch, so the movie filter resets when the
                        // state leaves Ready, for example through Loading on a category change.
                        var searchQuery by remember { mutableStateOf("") }
                        val filtered = if (searchQuery.isBlank()) state.list
                            else state.list.filter { it.name.contains(searchQuery, ignoreCase = true) }
                        val context = LocalContext.current
                        // Cards share the singleton image loader rather than each creating one.
                        val imageLoader = SingletonImageLoader.get(context)
                        // A new non-blank query jumps the grid to the top. Clearing the query
                        // keeps the current scroll.
                        LaunchedEffect(searchQuery) { if (searchQuery.isNotBlank()) gridState.scrollToItem(0) }
                        InListSearchBar(searchQuery, { searchQuery = it })

                        val isTv = LocalIsTv.current
                        val gridSpacing = if (isTv) 24.dp else 8.dp
                        // For example, a screen 960 dp wide gives (960 − 318 − 48) / 144 = 4
                        // columns with integer division, and the result is clamped to 2..8. Off TV
                        // it is 0, which turns off the card key handler below.
                        val tvCols = if (isTv) ((LocalConfiguration.current.screenWidthDp - 318 - 48) / 144).coerceIn(2, 8) else 0
                        // Adaptive fits as many columns of at least 110 dp as the width allows.
                        val cells = if (isTv) GridCells.Fixed(tvCols) else GridCells.Adaptive(110.dp)
                        PositionFocusedItemInLazyLayout(0.3f) {
                        LazyVerticalGrid(
                            columns = cells,
                            state = gridState,
                            horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                            verticalArrangement = Arrangement.spacedBy(gridSpacing),
                            modifier = Modifier.fillMaxSize().onFocusChanged { gridHasFocus = it.hasFocus },
                        ) {
                                // Keying by movie id lets a card keep its remembered state while
                                // the filter changes positions.
                                itemsIndexed(filtered, key = { _, movie -> movie.id }) { index, movie ->
                                val requester = when {
                                    // A pending wrap takes precedence over the one-time restore.
                                    movie.id == pendingGridWrapId                -> gridWrapFocus
                                    movie.id == restoreFocusId && !focusRestored -> restoreFocus
                                    else                                         -> null
                                }
                                // The click stores the id in lastClickedMovieId before calling
                                // onMovieClick, so restoreFocusId finds this card when the screen
                                // is composed again.
                                MovieGridCard(
                                        movie = movie,
                                    imageLoader = imageLoader,
                                    progress = watchedFraction(positions, movie.id),
                                    focusRequester = requester,
                                    modifier = Modifier
                                        .onFocusChanged { if (it.isFocused) focusedGridIndex = index }
                                        .onPreviewKeyEvent { e ->
                                            if (e.type != KeyEventType.KeyDown || tvCols <= 0) return@onPreviewKeyEvent false
                                            // Valid because Fixed(tvCols) lays items out row by
                                            // row. For example, with 4 columns, index 7 is column
                                            // 3, so RIGHT moves to item 8, and index 8 is column
                                            // 0, so LEFT goes to the category list.
                                            val col = index % tvCols
                                            when {
                                                // LEFT on the first column returns to the category list.
                                                e.key == Key.DirectionLeft && col == 0 -> {
                                                    goToCategory()
                                                    true
                                                }
                                                // RIGHT on the last column wraps to the next row.
                                                e.key == Key.DirectionRight && col == tvCols - 1 && index + 1 < filtered.size -> {
                                                    // On the very last movie, index + 1 is not below the
                                                    // size, so the key falls through to default focus
                                                    // handling.
                                                    pendingGridWrapId = filtered[index + 1].id
                                                    scope.launch { runCatching { gridState.scrollToItem(index + 1) } }
                                                    true
                                                }
                                                else -> false
                                            }
                                        },
                                    onLongClick = ToggleFavoriteAction(vm, movie),
                                    onClick = {
                                        vm.lastClickedMovieId = movie.id
                                        onMovieClick(movie)
                                    },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── Favorites toast ───────────────────────────────────────────────
        AnimatedVisibility(
            visible = favToast != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { it },
            exit  = fadeOut() + slideOutVertically { it },
        ) {
            // Visible while favToast is non-null and slides in from the bottom.
            Box(
                modifier = Modifier
                    .padding(bottom = 24.dp)
                    .background(Color(0xEE101828), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // The fallback keeps the Text valid during the exit animation, after favToast has
                // already turned null.
                Text(favToast ?: "", color = Color.White, fontSize = 13.sp)
            }
        }

        // ── Category action menu ──────────────────────────────────────────
        menuCat?.let { cat ->
            CategoryActionMenu(
                cat.name,
                {
                    // The pending id is set before edit mode toggles, so the editingCats effect
                    // can find it and start grabbed on that category.
                    pendingGrabCatId = cat.id
                    menuCat = null
                    vm.toggleEditCats()
                },
                {
                    menuCat = null
                    // The hide goes through the view model at once, not through the edit draft.
                    vm.toggleHideCat(cat)
                    val neighborId = menuCatNeighborId
                    // With a neighbour, focus moves through restoreCatFocusId when that row
                    // composes. With none, row 0 is focused instead.
                    if (neighborId != null) restoreCatFocusId = neighborId
                    else scope.launch { runCatching { firstCatFocus.requestFocus() } }
                },
                {
                    // The third callback only closes the menu and returns focus to the
                    // long-pressed row.
                    restoreCatFocusId = cat.id
                    menuCat = null
                },
            )
        }

    }
}


// State readers and writers used by the movies screen, plus the helper that scrolls
// the category list to the selected category and moves focus onto it.

private fun readAllCats(allCats: State<List<Category>>): List<Category> = allCats.value

/**
 * Reading .value inside a composable subscribes it to changes, while reading it from a callback
 * just takes the current value.
 */
internal fun readHiddenCatNames(hiddenCatNames: State<Set<String>>): Set<String> =
    hiddenCatNames.value

private fun readCatsLoading(catsLoading: State<Boolean>): Boolean = catsLoading.value

private fun readCatsError(catsError: State<String?>): String? = catsError.value

private fun readMoviesState(
    moviesState: State<MoviesViewModel.MoviesState>
): MoviesViewModel.MoviesState = moviesState.value

internal fun readSelectedCat(selectedCat: State<Category?>): Category? = selectedCat.value

internal fun readEditingCats(editingCats: State<Boolean>): Boolean = editingCats.value

internal fun readPositions(
    positions: State<Map<String, PlaybackPos>>
): Map<String, PlaybackPos> = positions.value

private fun readFavToast(favToast: State<String?>): String? = favToast.value

internal fun readFocusRestored(focusRestored: MutableState<Boolean>): Boolean = focusRestored.value

private fun writeFocusRestored(focusRestored: MutableState<Boolean>, value: Boolean) {
    focusRestored.value = value
}

internal fun readWorkingCats(workingCats: MutableState<List<Category>?>): List<Category>? =
    workingCats.value

private fun writeWorkingCats(workingCats: MutableState<List<Category>?>, value: List<Category>?) {
    workingCats.value = value
}

internal fun readWorkingHidden(workingHidden: MutableState<Set<String>?>): Set<String>? =
    workingHidden.value

private fun writeWorkingHidden(workingHidden: MutableState<Set<String>?>, value: Set<String>?) {
    workingHidden.value = value
}

internal fun readGrabbedIndex(grabbedIndex: MutableState<Int?>): Int? = grabbedIndex.value

private fun writeGrabbedIndex(grabbedIndex: MutableState<Int?>, value: Int?) {
    grabbedIndex.value = value
}

private fun readPendingGrabCatId(pendingGrabCatId: MutableState<String?>): String? = pendingGrabCatId.value

private fun writePendingGrabCatId(pendingGrabCatId: MutableState<String?>, value: String?) {
    pendingGrabCatId.value = value
}

private fun readMenuCat(menuCat: MutableState<Category?>): Category? = menuCat.value

private fun writeMenuCat(menuCat: MutableState<Category?>, value: Category?) {
    menuCat.value = value
}

private fun readMenuCatNeighborId(menuCatNeighborId: MutableState<String?>): String? = menuCatNeighborId.value

private fun writeMenuCatNeighborId(menuCatNeighborId: MutableState<String?>, value: String?) {
    menuCatNeighborId.value = value
}

internal fun readRestoreCatFocusId(restoreCatFocusId: MutableState<String?>): String? = restoreCatFocusId.value

private fun writeRestoreCatFocusId(restoreCatFocusId: MutableState<String?>, value: String?) {
    restoreCatFocusId.value = value
}

internal fun readFocusedCatIndex(focusedCatIndex: MutableState<Int>): Int = focusedCatIndex.value

private fun writeFocusedCatIndex(focusedCatIndex: MutableState<Int>, value: Int) {
    focusedCatIndex.value = value
}

private fun readShowSaveDialog(showSaveDialog: MutableState<Boolean>): Boolean = showSaveDialog.value

private fun writeShowSaveDialog(showSaveDialog: MutableState<Boolean>, value: Boolean) {
    showSaveDialog.value = value
}

internal fun readSwallowOk(swallowOk: MutableState<Boolean>): Boolean = swallowOk.value

private fun writeSwallowOk(swallowOk: MutableState<Boolean>, value: Boolean) {
    swallowOk.value = value
}

private fun readContentHasFocus(contentHasFocus: MutableState<Boolean>): Boolean = contentHasFocus.value

private fun writeContentHasFocus(contentHasFocus: MutableState<Boolean>, value: Boolean) {
    contentHasFocus.value = value
}

private fun readGridHasFocus(gridHasFocus: MutableState<Boolean>): Boolean = gridHasFocus.value

private fun writeGridHasFocus(gridHasFocus: MutableState<Boolean>, value: Boolean) {
    gridHasFocus.value = value
}

internal fun readFocusedGridIndex(focusedGridIndex: MutableState<Int>): Int = focusedGridIndex.value

internal fun writeFocusedGridIndex(focusedGridIndex: MutableState<Int>, value: Int) {
    focusedGridIndex.value = value
}

private fun readPendingGridWrapId(pendingGridWrapId: MutableState<Int?>): Int? = pendingGridWrapId.value

internal fun writePendingGridWrapId(pendingGridWrapId: MutableState<Int?>, value: Int?) {
    pendingGridWrapId.value = value
}

/**
 * Scrolls to the selected category in the list with hidden names removed, but the search filter is
 * not applied. No match gives −1, which is coerced to 0, so the first row is the target.
 */
internal fun goToCategory(
    scope: CoroutineScope,
    allCats: State<List<Category>>,
    hiddenCatNames: State<Set<String>>,
    selectedCat: State<Category?>,
    catsListState: LazyListState,
    selectedCatFocus: FocusRequester
) {
    val list = readAllCats(allCats).filter { it.name !in readHiddenCatNames(hiddenCatNames) }
    val i = list.indexOfFirst { it.id == readSelectedCat(selectedCat)?.id }
    val target = i.coerceAtLeast(0)
    scope.launch {
        // Only scroll if the item is not fully in view; it then lands about a third down the viewport.
        val info = catsListState.layoutInfo
        // A row counts as visible only if both its top and bottom edges lie inside the viewport. A
        // partly clipped row still triggers a scroll.
        val vis = info.visibleItemsInfo.firstOrNull { it.index == target }
        val alreadyVisible = vis != null &&
            vis.offset >= info.viewportStartOffset &&
            vis.offset + vis.size <= info.viewportEndOffset
        if (!alreadyVisible) {
            // For example, with a 600 px viewport the offset is (600 × −0.35).toInt() = −210, so
            // the row lands 210 px below the top.
            val viewport = info.viewportEndOffset - info.viewportStartOffset
            runCatching {
                catsListState.scrollToItem(target, scrollOffset = (viewport * -0.35f).toInt())
            }
            delay(40) // let the new layout place it before focusing
        }
        // Focus is requested whether or not a scroll happened.
        runCatching { selectedCatFocus.requestFocus() }
    }
}


/**
 * Same order as the dialog's confirm action: commit the draft, leave edit mode, then hide the
 * dialog.
 */
private fun applyCatEditAndClose(
    vm: MoviesViewModel,
    workingCats: MutableState<List<Category>>,
    workingHidden: MutableState<Set<String>>,
    showSaveDialog: MutableState<Boolean>,
) {
    vm.applyCatEdit(workingCats.value, workingHidden.value)
    vm.toggleEditCats()
    writeShowSaveDialog(showSaveDialog, false)
}

/**
 * Same logic as the header edit icon. While editing it opens the save dialog, and otherwise it
 * enters edit mode.
 */
private fun onEditCatsButton(
    vm: MoviesViewModel,
    editingCats: State<Boolean>,
    showSaveDialog: MutableState<Boolean>,
) {
    if (readEditingCats(editingCats)) writeShowSaveDialog(showSaveDialog, true) else vm.toggleEditCats()
}

/**
 * A movie grid whose columns, padding and state are passed in, with items drawn by MovieGridItem.
 * The key handler from MoviesGridKeyHandler is remembered against the listed inputs, so a change
 * in filtered or colCount rebuilds it. The MutableState arguments are passed as holders, so their
 * current values are what they read when used.
 */
@Composable
private fun MovieGrid(
    colCount: Int, filtered: List<VodStream>, allCats: State<List<Category>>,
    hiddenCatNames: State<Set<String>>, selectedCat: State<Category?>,
    scope: CoroutineScope, catsListState: LazyListState, gridState: LazyGridState,
    pad: Dp, gridColumns: GridCells, positions: State<Map<String, PlaybackPos>>,
    imageLoader: ImageLoader, vm: MoviesViewModel, onMovieClick: (VodStream) -> Unit,
    gridHasFocus: MutableState<Boolean>, focusedGridIndex: MutableState<Int>, selectedCatFocus: FocusRequester,
    pendingGridWrapId: MutableState<Int?>, gridWrapFocus: FocusRequester, restoreFocusId: Int?,
    restoreFocus: FocusRequester, focusRestored: MutableState<Boolean>,
) {
    LazyVerticalGrid(
        columns = gridColumns,
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { writeGridHasFocus(gridHasFocus, it.hasFocus) }
            .onPreviewKeyEvent(remember(
                colCount, filtered, allCats, hiddenCatNames, selectedCat,
                scope, catsListState, gridState,
            ) {
                MoviesGridKeyHandler(
                    colCount = colCount, filtered = filtered, scope = scope,
                    focusedGridIndex = focusedGridIndex, allCats = allCats,
                    hiddenCatNames = hiddenCatNames, selectedCat = selectedCat,
                    catsListState = catsListState,
                    selectedCatFocus = selectedCatFocus,
                    gridState = gridState,
                    pendingGridWrapId = pendingGridWrapId,
                )
            }),
        state = gridState,
        contentPadding = PaddingValues(horizontal = pad, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keyed by movie id, so cards keep their identity when the filter changes.
        itemsIndexed(filtered, key = { _, m -> m.id }) { index, movie ->
            MovieGridItem(
                filtered = filtered, index = index, movie = movie,
                gridWrapFocus = gridWrapFocus, restoreFocusId = restoreFocusId,
                restoreFocus = restoreFocus, imageLoader = imageLoader,
                vm = vm, onMovieClick = onMovieClick,
                positions = positions, pendingGridWrapId = pendingGridWrapId,
                focusRestored = focusRestored, focusedGridIndex = focusedGridIndex,
            )
        }
    }
}

/**
 * Same order as the menu's first action: the pending id is stored before edit mode toggles, so the
 * editingCats effect can find it.
 */
private fun grabCategory(
    cat: Category, vm: MoviesViewModel,
    pendingGrabCatId: MutableState<String?>, menuCat: MutableState<Category?>,
) {
    writePendingGrabCatId(pendingGrabCatId, cat.id)
    writeMenuCat(menuCat, null)
    vm.toggleEditCats()
}

/**
 * Hides the category through the view model, moves focus to the stored neighbour (or row 0), and
 * closes the menu last.
 */
private fun hideCategory(
    vm: MoviesViewModel, cat: Category, scope: CoroutineScope,
    menuCatNeighborId: MutableState<String?>, restoreCatFocusId: MutableState<String?>,
    firstCatFocus: FocusRequester, menuCat: MutableState<Category?>,
) {
    vm.toggleHideCat(cat)
    // Move focus to the neighbouring category, or to the first one when there is none.
    val n = readMenuCatNeighborId(menuCatNeighborId)
    if (n != null) {
        writeRestoreCatFocusId(restoreCatFocusId, n)
    } else {
        scope.launch { firstCatFocus.requestFocus() }
    }
    writeMenuCat(menuCat, null)
}

/**
 * A full-width filter field with fixed placeholder text, followed by a 1 dp separator.
 */
@Composable
fun InListSearchBar(query: String, onQueryChange: (String) -> Unit) {
    TvSearchField(
        query = query,
        onQueryChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        placeholder = "Filter…",
        textSize = 13.sp,
    )
    Box(
        modifier = Modifier.fillMaxWidth().height(1.dp).background(outline)
    )
}


// Movie tile: poster, an optional rating badge and progress bar, and the title.
@Composable
internal fun MovieGridCard(
    movie: VodStream,
    imageLoader: ImageLoader,
    progress: Float,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // onFocused runs only when focus arrives, not when it leaves. onLongClick and focusRequester
    // are passed through to tvClickable unchanged.
    val shape = RoundedCornerShape(8.dp)
    Column(
        // onFocused fires when focus lands on this card.
        modifier = modifier.tvClickable(
            shape = shape,
            onFocusChanged = { focused -> if (focused) onFocused?.invoke() },
            onLongClick = onLongClick,
            onClick = { onClick() },
            focusRequester = focusRequester
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(surfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // With an empty cover, only the 2:3 elevated placeholder box shows.
            if (movie.cover.isNotEmpty()) {
                AsyncImage(
                    model = movie.cover,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Rating badge
            val rating = movie.rating.toFloatOrNull()?.let { String.format("%.1f", it) } ?: movie.rating.takeIf { it.isNotEmpty() }
            // A numeric rating is shown with one decimal, for example 8 becomes 8.0. A non-numeric
            // rating is shown as it is, and an empty rating shows no badge. String.format uses the
            // default locale, so the decimal separator can vary.
            if (rating != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "★ $rating",
                        color = Color.Yellow,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Progress bar
            if (progress > 0) {
                // The inner bar fills the given fraction of the width, so a progress of 0.25 fills
                // a quarter. A progress of zero or less shows no bar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(brand)
                    )
                }
            }
        }

        // Titles wrap to at most two lines and then end with an ellipsis.
        Text(
            text = movie.name,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 5.dp),
            color = textPrimary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            textAlign = TextAlign.Center
        )
    }
}

// ── Panel pieces shared by the category lists and grids ─────────────────────

/** A small labelled icon action in a panel header. */
@Composable
internal fun RowActionIcon(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit, width: Dp, height: Dp) {
    // The touch target is the icon area plus padding, and the icon is a square of the smaller
    // dimension. For example, 30 × 16 gives a 42 × 32 box with a 16 dp icon.
    Box(
        Modifier.size(width + 12.dp, height + 16.dp).tvClickable(shape = RoundedCornerShape(6.dp), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(width.coerceAtMost(height)))
    }
}

/** The title bar above a grid. */
@Composable
internal fun PanelHeader(title: String) {
    // A single-line title that ellipsizes, with a 1 dp divider below it.
    Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Outline))
}

/** A category of the movies list: selected, grabbed or dragged, and hidden (while editing) show apart. */
@Composable
internal fun CategoryRow(
    label: String, selected: Boolean, isGrabbed: Boolean, isDragging: Boolean, hidden: Boolean,
    dragHandleModifier: Modifier, dragIconDescription: String, modifier: Modifier,
    focusRequester: FocusRequester?, onClick: () -> Unit, onLongPress: () -> Unit,
) {
    // The outer padding comes before tvClickable and the background after it, so the highlight
    // sits inside the clickable area. Grabbed or dragging rows win over selected for the
    // background, and hidden wins over selected for the text colour.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)
            .tvClickable(focusRequester = focusRequester, onLongClick = onLongPress, onClick = onClick)
            .background(if (isGrabbed || isDragging) SurfaceElevated else if (selected) SelectedFill else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (hidden) TextTertiary else if (selected) Brand else TextPrimary, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (hidden) Icon(Icons.Default.VisibilityOff, null, tint = TextTertiary, modifier = Modifier.size(16.dp))
        // The drag icon shows only when dragHandleModifier differs from the plain Modifier, so
        // callers pass Modifier itself to hide it.
        if (dragHandleModifier != Modifier) Icon(Icons.Default.DragHandle, dragIconDescription, tint = TextSecondary,
            modifier = dragHandleModifier.size(20.dp))
    }
}

/** A category of an editable list: select, eye (hide), grab and menu actions. */
@Composable
internal fun EditableCatRow(
    name: String, isSelected: Boolean, isHidden: Boolean, editing: Boolean, isGrabbed: Boolean, canReorder: Boolean,
    showMenuButton: Boolean, onEdit: () -> Unit, onHide: () -> Unit, onGrab: () -> Unit, onMenu: () -> Unit, onFocus: () -> Unit,
    focusRequester: FocusRequester?, grabFocusRequester: FocusRequester?, eyeFocusRequester: FocusRequester?,
    selectFocusRequester: FocusRequester?, scrollToView: BringIntoViewRequester?, dragHandle: Modifier, longPressDragHandle: Modifier,
) {
    // In edit mode with reordering allowed, a click calls onGrab, and otherwise onEdit. A long
    // click calls onMenu when the menu button is shown or while editing, and otherwise onGrab. The
    // eye button appears only in edit mode with reordering allowed.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)
            .then(if (scrollToView != null) Modifier.bringIntoViewRequester(scrollToView) else Modifier)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (selectFocusRequester != null) Modifier.focusRequester(selectFocusRequester) else Modifier)
            .then(longPressDragHandle)
            .tvClickable(focusRequester = grabFocusRequester, onFocusChanged = { if (it) onFocus() },
                onLongClick = if (showMenuButton || editing) onMenu else onGrab, onClick = if (editing && canReorder) onGrab else onEdit)
            .background(if (isGrabbed) SurfaceElevated else if (isSelected) SelectedFill else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, color = if (isHidden) TextTertiary else if (isSelected) Brand else TextPrimary, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).then(dragHandle))
        if (editing && canReorder) TvIconButton(if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            stringResource(R.string.menu_hide_category), onClick = onHide, size = 30, focusRequester = eyeFocusRequester)
    }
}

/** The watched share (0..1) of a movie or episode from the saved positions; 0 when none is saved. */
internal fun watchedFraction(positions: Map<String, PlaybackPos>, streamId: Int): Float =
    positions[playbackKey(streamId, "VOD")]?.let { it.positionMs.toFloat() / it.durationMs } ?: 0f

/** One card of [MovieGrid]: keeps the focus restore and wrap requesters and the focused index. */
@Composable
private fun MovieGridItem(
    filtered: List<VodStream>, index: Int, movie: VodStream, gridWrapFocus: FocusRequester, restoreFocusId: Int?,
    restoreFocus: FocusRequester, imageLoader: ImageLoader, vm: MoviesViewModel, onMovieClick: (VodStream) -> Unit,
    positions: State<Map<String, PlaybackPos>>, pendingGridWrapId: MutableState<Int?>, focusRestored: MutableState<Boolean>,
    focusedGridIndex: MutableState<Int>,
) {
    // Uses the same requester precedence as the inline grid: a pending wrap first, then the
    // one-time restore while focusRestored is false.
    MovieGridCard(
        movie = filtered[index], imageLoader = imageLoader,
        progress = watchedFraction(positions.value, movie.id),
        focusRequester = when {
            movie.id == pendingGridWrapId.value -> gridWrapFocus
            movie.id == restoreFocusId && !readFocusRestored(focusRestored) -> restoreFocus
            else -> null
        },
        onFocused = SetFocusedGridIndexAction(index, focusedGridIndex),
        onLongClick = ToggleFavoriteAction(vm, movie),
        onClick = { vm.lastClickedMovieId = movie.id; onMovieClick(movie) },
    )
}
