/*
 * Renders the Live TV tab in three columns: categories, the channels of the selected category, and
 * a side panel with the mini-player and a guide for one channel. It also draws fullscreen playback
 * and the dialogs for editing categories, channels and bouquets. State comes from HomeViewModel
 * flows. Order and hidden-set edits are made on local working copies seeded when an edit mode
 * starts, and are written back only when the save dialog confirms. D-pad handling is passed to key
 * handlers and row builders that share remembered grab indexes, focus requesters and menu targets.
 * epgItems turns a programme list into day-grouped guide rows.
 */
package com.bravebex.livepro.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram
import com.bravebex.livepro.ui.components.PlaybackErrorOverlay
import com.bravebex.livepro.ui.components.ReconnectingOverlay
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.Gold
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.PopupSurface
import com.bravebex.livepro.ui.theme.SelectedFill
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary
import kotlinx.coroutines.delay
import sh.calvin.reorderable.ReorderableItem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import sh.calvin.reorderable.rememberReorderableLazyListState
import androidx.activity.compose.BackHandler
import com.bravebex.livepro.data.Bouquet

/**
 * The LIVE tab: the categories (Favorites, Recently watched, bouquets, then the portal's), the
 * channels of the selected one, and the mini-player, which goes fullscreen on a second click.
 */
@Composable
internal fun LiveTvContent(vm: HomeViewModel) {
    val isTv = LocalIsTv.current
    val scope = rememberCoroutineScope()
    val allCats by vm.allCats.collectAsStateWithLifecycle()
    val hiddenCatNames by vm.hiddenCatNames.collectAsStateWithLifecycle()
    val catsError by vm.catsError.collectAsStateWithLifecycle()
    val selectedCat by vm.selectedCat.collectAsStateWithLifecycle()
    val bouquets by vm.bouquets.collectAsStateWithLifecycle()
    val channels by vm.channels.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val epgData by vm.epgData.collectAsStateWithLifecycle()
    val epgStatus by vm.epgStatus.collectAsStateWithLifecycle()
    val epgDetail by vm.epgDetail.collectAsStateWithLifecycle()
    // Kept as State instead of a delegate and read through reminders.value in the detail dialog
    // below. That read makes the dialog recompose when reminders change, even though isReminderSet
    // is only given a channel id and a start time.
    val reminders = vm.reminders.collectAsStateWithLifecycle()
    val miniPlayer by vm.miniPlayer.collectAsStateWithLifecycle()
    val pendingFocus by vm.pendingFocusChannelId.collectAsStateWithLifecycle()
    val editing by vm.editingCats.collectAsStateWithLifecycle()
    val editingChannels by vm.editingChannels.collectAsStateWithLifecycle()
    // The clock is in epoch seconds and is refreshed every 30 s by the loop below. Progress bars,
    // on-now rows and guide filtering follow it without any update from the view model. The loop
    // stops when the tab leaves the composition.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.longValue = System.currentTimeMillis() / 1000 } }

    val allChannels by vm.allChannels.collectAsStateWithLifecycle()
    val hiddenChNames by vm.hiddenChNames.collectAsStateWithLifecycle()
    val pendingScroll by vm.pendingScrollChannelId.collectAsStateWithLifecycle()
    // The initial value is used only once. The LaunchedEffect on editing reseeds the copy from the
    // latest bouquets each time category editing starts, and the same holds for workingCats and
    // workingHidden.
    val workingBouquets = remember { mutableStateOf(bouquets) }
    // While editing, the bouquets show in their working order too.
    val virtualCats = listOf(vm.favoritesCatLocalized(), vm.recentCatLocalized()) +
        (if (editing) workingBouquets.value else bouquets).map(::bouquetCategory)
    val catsListState = rememberLazyListState()
    val workingCats = remember { mutableStateOf(allCats) }
    // While editing, the portal's categories show with the hidden ones, in the working order.
    val displayCats = virtualCats + if (editing) workingCats.value else allCats.filterNot { it.name in hiddenCatNames }
    // The callback gets row indices in displayCats: 0 is Favorites, 1 is Recently watched, then
    // the bouquets, then the portal categories. With 3 bouquets, rows 2–4 map to bouquets 0–2 and
    // rows 5 and up map to categories 0 and up. Moving row 3 to 4 swaps bouquets 1 and 2. Moving 5
    // to 2 fails both range checks (3 is not in 0..2, and -3 is negative), so nothing moves. Rows
    // therefore never cross groups, and the two fixed rows never move.
    val catsReorder = rememberReorderableLazyListState(catsListState) { from, to ->
        // Bouquets move among the bouquets (after Favorites and Recently watched), categories among the categories.
        val bqs = workingBouquets.value.toMutableList()
        if (from.index - 2 in bqs.indices && to.index - 2 in bqs.indices) {
            bqs.add(to.index - 2, bqs.removeAt(from.index - 2)); workingBouquets.value = bqs; return@rememberReorderableLazyListState
        }
        val offset = virtualCats.size
        val list = workingCats.value.toMutableList()
        if (from.index - offset in list.indices && to.index - offset in list.indices) {
            list.add(to.index - offset, list.removeAt(from.index - offset)); workingCats.value = list
        }
    }
    // Hidden category names as edited; these are applied only on save. The flags and requesters
    // below are shared by LiveCatsKeyHandler and LiveCatItemContent. The editing BackHandler also
    // clears grabbedIndex, and menuCat opens the action menus near the end of this function.
    val workingHidden = remember { mutableStateOf(hiddenCatNames) }
    val grabbedIndex = remember { mutableStateOf<Int?>(null) }
    val grabbedBouquetIndex = remember { mutableStateOf<Int?>(null) }
    val focusedCatKey = remember { mutableStateOf<String?>(null) }
    val restoreCatFocusId = remember { mutableStateOf<String?>(null) }
    val menuCat = remember { mutableStateOf<Category?>(null) }
    val menuCatNeighborId = remember { mutableStateOf<String?>(null) }
    val swallowOk = remember { mutableStateOf(false) }
    val firstCatFocus = remember { FocusRequester() }
    val selectedCatFocus = remember { FocusRequester() }
    val grabFocus = remember { FocusRequester() }
    val grabBiv = remember { BringIntoViewRequester() }

    val chListState = rememberLazyListState()
    // Reorder indices map directly onto this list, because the Ready branch renders only
    // filteredChannels rows, and while editing those rows are this working list.
    val workingChannels = remember { mutableStateOf(allChannels) }
    val chReorder = rememberReorderableLazyListState(chListState) { from, to ->
        val list = workingChannels.value.toMutableList()
        if (from.index in list.indices && to.index in list.indices) { list.add(to.index, list.removeAt(from.index)); workingChannels.value = list }
    }
    // While editing, the list is the working copy seeded from allChannels. Otherwise it is the
    // Ready list, and it is empty for Idle, Loading and Err.
    val filteredChannels = if (editingChannels) workingChannels.value else (channels as? HomeViewModel.ChState.Ready)?.list.orEmpty()
    // Starts empty and is filled from hiddenChNames only when channel editing starts.
    val workingHiddenCh = remember { mutableStateOf(emptySet<String>()) }
    val grabbedChIndex = remember { mutableStateOf<Int?>(null) }
    // Channel-side state shared by LiveChannelsKeyHandler and LiveChannelReorderableItem. The
    // fullscreen Back also sets restoreFocusId, and menuChannel opens ChannelActionMenu.
    val focusedChannelIndex = remember { mutableStateOf(0) }
    val pendingWrapId = remember { mutableStateOf<Int?>(null) }
    val restoreFocusId = remember { mutableStateOf<Int?>(null) }
    val menuChannel = remember { mutableStateOf<Channel?>(null) }
    val menuNeighborId = remember { mutableStateOf<Int?>(null) }
    val chSwallowOk = remember { mutableStateOf(false) }
    val epgFocus = remember { FocusRequester() }
    val playingFocus = remember { FocusRequester() }
    val chGrabFocus = remember { FocusRequester() }
    val chGrabBiv = remember { BringIntoViewRequester() }
    // The channel whose guide the side panel shows. While it is null, the panel falls back to the
    // mini-player's channel.
    var guideChannel by remember { mutableStateOf<Channel?>(null) }
    // One flag serves both edit modes; the save dialog applies or discards whichever modes are on.
    var askSave by remember { mutableStateOf(false) }
    // Bouquet dialogs: the editor (null bouquet = a new one), the delete confirm, the quick add.
    var editBouquet by remember { mutableStateOf<Bouquet?>(null) }
    // Needed besides editBouquet because a null editBouquet already means a new bouquet to the
    // editor, so it cannot also mean that the editor is closed.
    var creatingBouquet by remember { mutableStateOf(false) }
    var deleteBouquet by remember { mutableStateOf<Bouquet?>(null) }
    var quickAdd by remember { mutableStateOf<Channel?>(null) }
    val showChannelList = remember { mutableStateOf(false) }

    LaunchedEffect(editing) {
        // Seeds the working copies from the current flows each time an edit mode turns on, so
        // every session starts from the stored order and hidden set.
        if (editing) { workingCats.value = allCats; workingHidden.value = hiddenCatNames; workingBouquets.value = bouquets }
    }
    LaunchedEffect(editingChannels) {
        if (editingChannels) { workingChannels.value = allChannels; workingHiddenCh.value = hiddenChNames }
    }
    // A jump to a channel scrolls the list to it; the row takes focus through pendingFocusChannelId.
    LaunchedEffect(pendingScroll, filteredChannels) {
        // The effect reruns when the channel list changes, and the request is consumed only once
        // the channel is found. A jump made before the channels load therefore still scrolls once
        // they arrive.
        val id = pendingScroll ?: return@LaunchedEffect
        val index = filteredChannels.indexOfFirst { it.id == id }
        if (index >= 0) { chListState.scrollToItem(index); vm.consumeScroll() }
    }
    // Back first lets go of a grabbed row, then asks whether to keep the edits.
    BackHandler(enabled = editing || editingChannels) {
        // Trace: with a category row grabbed, the first Back drops it and the second opens the
        // save dialog. This handler is registered before the fullscreen one, so while fullscreen
        // the later handler takes Back first.
        when {
            grabbedIndex.value != null -> grabbedIndex.value = null
            grabbedChIndex.value != null -> grabbedChIndex.value = null
            else -> askSave = true
        }
    }

    // Column widths are 220 dp for categories, the remaining weight for channels, and 360 dp for
    // the side panel.
    Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.width(220.dp).fillMaxHeight()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TvIconButton(if (editing) Icons.Default.Check else Icons.Default.Edit,
            stringResource(if (editing) R.string.cd_done_editing else R.string.cd_edit_categories),
            onClick = { if (editing) askSave = true else vm.toggleEditCats() }, size = 36)
        // Leaves editBouquet null, so the editor creates a new bouquet.
        TvIconButton(Icons.Default.Add, stringResource(R.string.live_manage_bouquets), onClick = { creatingBouquet = true }, size = 36)
        }
        // onPreviewKeyEvent gives the key handler each key before the focused row gets it, and it
        // works on the same displayCats, working lists and grab indexes as the rows.
        LazyColumn(
            state = catsListState,
            modifier = Modifier.fillMaxWidth().weight(1f).onPreviewKeyEvent(
                LiveCatsKeyHandler(editing, displayCats, bouquets, scope, swallowOk, focusedCatKey, catsListState,
                    firstCatFocus, grabbedBouquetIndex, workingBouquets, grabbedIndex, workingCats),
            ),
        ) {
            catsError?.let { msg -> item { Text(msg, color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(8.dp)) } }
            // Rows are keyed by id, so a moved row keeps its state and focus. LazyColumn rejects
            // duplicate keys, so ids must be unique across the fixed rows, bouquets and portal
            // categories. LiveCatItemContent returns a composable lambda, which is invoked here
            // with the item scope and the drag flag.
            itemsIndexed(displayCats, key = { _, c -> c.id }) { index, cat ->
                ReorderableItem(catsReorder, key = cat.id) { isDragging ->
                    LiveCatItemContent(
                        cat, selectedCat, editing, hiddenCatNames, index, grabFocus, selectedCatFocus, grabBiv, isTv,
                        vm::selectCategory, displayCats, restoreCatFocusId, workingHidden, grabbedIndex,
                        menuCatNeighborId, menuCat, focusedCatKey,
                    )(this, isDragging)
                }
            }
        }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
        TvIconButton(if (editingChannels) Icons.Default.Check else Icons.Default.Edit,
            stringResource(if (editingChannels) R.string.cd_done_editing else R.string.cd_edit_channels),
            onClick = { if (editingChannels) askSave = true else vm.toggleEditChannels() }, size = 36)
        LazyColumn(
            state = chListState,
            modifier = Modifier.fillMaxWidth().weight(1f).onPreviewKeyEvent(
                LiveChannelsKeyHandler(editingChannels, { runCatching { selectedCatFocus.requestFocus() } }, filteredChannels,
                    scope, chSwallowOk, focusedChannelIndex, chListState, pendingWrapId, grabbedChIndex, workingChannels),
            ),
        ) {
            // Err shows the message, Loading shows a bar, Idle asks for a category, and Ready
            // lists the channels.
            when (val ch = channels) {
                is HomeViewModel.ChState.Err -> item { Text(ch.msg, color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(12.dp)) }
                is HomeViewModel.ChState.Loading -> item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(12.dp), color = brandBlue) }
                is HomeViewModel.ChState.Idle -> item { Text(stringResource(R.string.live_select_channel), color = textTertiary, modifier = Modifier.padding(12.dp)) }
                is HomeViewModel.ChState.Ready -> itemsIndexed(filteredChannels, key = { _, c -> c.id }) { index, channel ->
                    ReorderableItem(chReorder, key = channel.id) { isDragging ->
                        LiveChannelReorderableItem(
                            pendingFocus, channel, vm::consumeFocus, editingChannels, hiddenChNames, favorites, miniPlayer?.channelId,
                            selectedCat, index, epgData, chGrabFocus, epgFocus, guideChannel?.id, playingFocus, chGrabBiv,
                            editingChannels && selectedCat?.id != RECENT_CAT.id, isTv,
                            vm::onChannelRowClick, vm::toggleFavorite, filteredChannels, { guideChannel = it }, restoreFocusId, pendingWrapId,
                            now, workingHiddenCh, grabbedChIndex, menuNeighborId, menuChannel, focusedChannelIndex,
                        )(this, isDragging)
                    }
                }
            }
        }
        }
        Column(Modifier.width(360.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val mini = miniPlayer
            // The inline player shows only when not fullscreen. Fullscreen draws another
            // LivePlayerView over the whole tab further down.
            if (mini != null && !mini.isFullscreen) LivePlayerView(vm, Modifier.fillMaxWidth().height(200.dp))
            val guide = guideChannel ?: mini?.let { m -> filteredChannels.find { it.id == m.channelId } }
            // Statuses other than these three show no line.
            when (epgStatus) {
                HomeViewModel.EpgStatus.Downloading -> R.string.live_downloading_epg
                HomeViewModel.EpgStatus.Error -> R.string.live_epg_failed
                HomeViewModel.EpgStatus.Ready -> R.string.live_epg_loaded
                else -> null
            }?.let { Text(stringResource(it), color = textTertiary, fontSize = 12.sp) }
            if (guide == null) Text(stringResource(R.string.live_select_channel_guide), color = textTertiary, fontSize = 13.sp)
            guide?.let { ch ->
                Text(ch.name, color = textPrimary, fontSize = 15.sp)
                // Programmes are looked up by epgChannelId, and a missing entry becomes an empty
                // list. The day labels are resolved here because epgItems is not composable.
                val items = epgItems(epgData[ch.epgChannelId].orEmpty(), now.longValue, stringResource(R.string.day_today),
                    stringResource(R.string.day_tomorrow), stringResource(R.string.day_yesterday))
                if (items.isEmpty()) Text(stringResource(R.string.live_no_guide), color = textTertiary, fontSize = 13.sp)
                // The guide opens on the programme on now, which D-pad right from a channel reaches first.
                val onNow = items.indexOfFirst { it.program != null && it.program.stopTimestamp > now.longValue }
                val guideState = rememberLazyListState()
                // Scrolling to the row before the on-now programme keeps that row, often its day
                // header, in view above it. When onNow is 0 or -1 there is no scroll. The keys
                // make it scroll again for a new channel or when the next programme comes on.
                LaunchedEffect(ch.id, onNow) { if (onNow > 0) guideState.scrollToItem(onNow - 1) }
                LazyColumn(Modifier.fillMaxWidth().weight(1f), state = guideState) {
                    itemsIndexed(items) { index, item ->
                        EpgRow(item, now.longValue, if (index == onNow) epgFocus else null) {
                            // program!! holds because EpgRow calls onClick only from its programme
                            // branch, and header items carry no programme.
                            OpenEpgDetailRef(vm)(ch, item.program!!)
                        }
                    }
                }
            }
        }
    }
    // Watch now plays the channel and Go to channel focuses its row; each then closes the dialog.
    epgDetail?.let { target ->
        EpgDetailDialog(target, now.longValue, reminders.value.let { vm.isReminderSet(target.channel.id, target.program.startTimestamp) },
            onToggleReminder = { vm.toggleReminder(target.channel, target.program) },
            onWatchNow = { vm.playChannel(target.channel); vm.closeEpgDetail() },
            onGoToChannel = { vm.focusLiveChannel(target.channel); vm.closeEpgDetail() },
            onDismiss = vm::closeEpgDetail)
    }
    if (miniPlayer?.isFullscreen == true) {
        BackHandler {
            // The first Back closes the overlay channel list. The next one records the playing
            // channel so its row can take focus again, then leaves fullscreen.
            if (showChannelList.value) showChannelList.value = false else { restoreFocusId.value = miniPlayer?.channelId; vm.exitFullscreen() }
        }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            LivePlayerView(vm, Modifier.fillMaxSize())
            Row(Modifier.align(Alignment.TopStart).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TvIconButton(Icons.Default.ArrowBack, stringResource(R.string.cd_exit_fullscreen), onClick = vm::exitFullscreen)
                TvIconButton(Icons.Default.SkipPrevious, stringResource(R.string.cd_prev_channel), onClick = vm::prevChannel)
                TvIconButton(Icons.Default.SkipNext, stringResource(R.string.cd_next_channel), onClick = vm::nextChannel)
                TvIconButton(Icons.Default.List, stringResource(R.string.live_channels_header), onClick = { showChannelList.value = !showChannelList.value })
            }
            if (showChannelList.value) {
                LazyColumn(Modifier.align(Alignment.CenterStart).width(320.dp).fillMaxHeight().background(PopupSurface).padding(8.dp)) {
                    // Lists the mini-player's own channel list, with the playing channel in blue.
                    // Picking a channel switches to it and closes the list.
                    itemsIndexed(miniPlayer?.channelList.orEmpty(), key = { _, c -> c.id }) { _, c ->
                        Text(c.name, color = if (c.id == miniPlayer?.channelId) brandBlue else textPrimary, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().tvClickable(onClick = { vm.selectChannelInList(c); showChannelList.value = false }).padding(10.dp))
                    }
                }
            }
        }
    }
    if (askSave) {
        SaveChangesDialog(
            onSave = {
                if (editing) { vm.applyCatEdit(workingCats.value, workingHidden.value); vm.applyBouquetOrder(workingBouquets.value); vm.toggleEditCats() }
                if (editingChannels) { vm.applyChannelEdit(workingChannels.value, workingHiddenCh.value); vm.toggleEditChannels() }
                askSave = false
            },
            onDiscard = {
                if (editing) vm.toggleEditCats()
                if (editingChannels) vm.toggleEditChannels()
                askSave = false
            },
        )
    }
    menuCat.value?.let { cat ->
        val bouquet = bouquets.firstOrNull { bouquetCatId(it.id) == cat.id }
        if (bouquet != null) BouquetActionMenu(bouquet,
            onRename = { editBouquet = bouquet; menuCat.value = null },
            onReorder = { vm.toggleEditCats(); menuCat.value = null },
            onDelete = { deleteBouquet = bouquet; menuCat.value = null },
            onDismiss = { menuCat.value = null })
        else CategoryActionMenu(cat.name, onReorder = { vm.toggleEditCats(); menuCat.value = null },
            onHide = { vm.toggleHideCat(cat); menuCat.value = null }, onDismiss = { menuCat.value = null })
    }
    menuChannel.value?.let { ch ->
        ChannelActionMenu(ch, isFavorite = ch.name in favorites, inBouquet = selectedCat?.id?.let(::isBouquetCat) == true,
            onFavorite = { vm.toggleFavorite(ch); menuChannel.value = null },
            onAddToBouquet = { quickAdd = ch; menuChannel.value = null },
            onHide = { vm.toggleHideChannel(ch); menuChannel.value = null }, onDismiss = { menuChannel.value = null })
    }
    quickAdd?.let { ch ->
        QuickAddBouquetDialog(ch, bouquets, onToggle = { vm.toggleChannelInBouquet(it.id, ch) },
            onCreate = { name, icon -> vm.toggleChannelInBouquet(vm.createBouquet(name, icon), ch) }, onDismiss = { quickAdd = null })
    }
    if (creatingBouquet || editBouquet != null) {
        BouquetEditorDialog(editBouquet, onSave = { name, icon ->
            editBouquet?.let { vm.renameBouquet(it.id, name, icon) } ?: vm.createBouquet(name, icon)
            editBouquet = null; creatingBouquet = false
        }, onDismiss = { editBouquet = null; creatingBouquet = false })
    }
    deleteBouquet?.let { b ->
        BouquetDeleteDialog(b, onConfirm = { vm.deleteBouquet(b.id); deleteBouquet = null }, onDismiss = { deleteBouquet = null })
    }
}

/** The live stream on a surface, with the error overlay when it failed for good. */
@Composable
private fun LivePlayerView(vm: HomeViewModel, modifier: Modifier) {
    val player by vm.exoPlayer.collectAsStateWithLifecycle()
    val error by vm.playbackError.collectAsStateWithLifecycle()
    val reconnecting by vm.reconnecting.collectAsStateWithLifecycle()
    Box(modifier.background(Color.Black)) {
        // The SurfaceView is made once. update runs again when the player changes, attaching the
        // current player to the surface, and a null player leaves the view untouched.
        AndroidView(factory = { SurfaceView(it) }, update = { view -> player?.setVideoSurfaceView(view) }, modifier = Modifier.fillMaxSize())
        error?.let { PlaybackErrorOverlay(it, isLive = true) }
        // An error hides the reconnecting overlay, so only one overlay shows at a time.
        if (reconnecting && error == null) ReconnectingOverlay(stringResource(R.string.player_reconnecting))
    }
}

@Composable
internal fun LiveCatRow(
    cat: Category,
    isSelected: Boolean,
    isHidden: Boolean,
    editing: Boolean,
    rowLifted: Boolean,
    onClick: () -> Unit,
    onEyeClick: () -> Unit,
    onDpadReorderUp: () -> Unit,
    onDpadReorderMenu: () -> Unit,
    onRowFocused: () -> Unit,
    isTv: Boolean,
    rowFocus: FocusRequester?,
    grabModeFocus: FocusRequester?,
    grabEyeFocus: FocusRequester?,
    selectedRowFocus: FocusRequester?,
    catEditBroughtIntoView: BringIntoViewRequester?,
    dragHandleModifier: Modifier,
    longPressHandleModifier: Modifier,
) {
    // Only one requester goes on the row. The grab-mode requester wins, then the selected-row
    // requester, then the plain row requester.
    val focus = grabModeFocus ?: selectedRowFocus ?: rowFocus
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .then(if (catEditBroughtIntoView != null) Modifier.bringIntoViewRequester(catEditBroughtIntoView) else Modifier)
            .then(longPressHandleModifier)
            .tvClickable(focusRequester = focus, onFocusChanged = { if (it) onRowFocused() },
                onLongClick = if (editing) onDpadReorderUp else onDpadReorderMenu, onClick = onClick)
            .background(if (isSelected) SelectedFill else if (rowLifted) SurfaceElevated else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hidden grey wins over selected blue. The drag handle is on the name, so the name is
        // where a drag starts.
        Text(cat.name, color = if (isHidden) textTertiary else if (isSelected) brandBlue else textPrimary, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).then(dragHandleModifier))
        if (editing) TvIconButton(if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, stringResource(R.string.menu_hide_category), onClick = onEyeClick,
            size = 32, focusRequester = grabEyeFocus)
    }
}

@Composable
internal fun LiveChannelRow(
    channel: Channel,
    now: Long,
    isHidden: Boolean,
    isFavorite: Boolean,
    isPlaying: Boolean,
    inFavoritesCat: Boolean,
    editing: Boolean,
    grabbed: Boolean,
    programs: List<EpgProgram>?,
    isTv: Boolean,
    focusRequester: FocusRequester,
    grabFocus: FocusRequester?,
    epgFocusRequester: FocusRequester?,
    playingFocusRequester: FocusRequester?,
    favFocus: FocusRequester?,
    eyeFocus: FocusRequester?,
    bringIntoView: BringIntoViewRequester?,
    onClick: () -> Unit,
    onFavorite: () -> Unit,
    onToggleHidden: () -> Unit,
    onGrab: () -> Unit,
    onMenu: () -> Unit,
    onFocused: () -> Unit,
    dragHandleModifier: Modifier,
    longPressHandleModifier: Modifier,
) {
    // The current programme is the first one whose start ≤ now < stop. If none matches, the row
    // shows no title or progress bar.
    val current = programs?.firstOrNull { it.startTimestamp <= now && now < it.stopTimestamp }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .then(if (bringIntoView != null) Modifier.bringIntoViewRequester(bringIntoView) else Modifier)
            .then(longPressHandleModifier)
            .focusRequester(grabFocus ?: focusRequester)
            .tvClickable(onFocusChanged = { if (it) onFocused() }, onLongClick = if (editing) onGrab else onMenu, onClick = onClick)
            .background(if (isPlaying) SelectedFill else if (grabbed) SurfaceElevated else Color.Transparent, RoundedCornerShape(10.dp))
            .then(if (isPlaying) Modifier.border(1.dp, brandBlue, RoundedCornerShape(10.dp)) else Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AsyncImage(model = channel.iconUrl, contentDescription = null, modifier = Modifier.size(40.dp).then(dragHandleModifier))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = if (isHidden) textTertiary else textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (current != null) {
                Text(current.title, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                LinearProgressIndicator(
                    progress = { ((now - current.startTimestamp).toFloat() / (current.stopTimestamp - current.startTimestamp)).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp), color = brandBlue,
                )
            }
        }
        // While editing, the star becomes the hide toggle, so favourites cannot be changed in edit
        // mode.
        if (editing) TvIconButton(if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, stringResource(R.string.menu_hide_channel), onClick = onToggleHidden,
            size = 32, focusRequester = eyeFocus)
        else TvIconButton(if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder, stringResource(R.string.cd_favorite),
            onClick = onFavorite, size = 32, active = isFavorite, focusRequester = favFocus)
    }
}

/** The guide's rows from the start of today: a day header, then that day's programmes. */
private fun epgItems(programs: List<EpgProgram>, now: Long, todayLabel: String, tomorrowLabel: String, yesterdayLabel: String): List<EpgItem> {
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val dayStart = today.atStartOfDay(zone).toEpochSecond()
    val fmt = DateTimeFormatter.ofPattern("EEE d MMM")
    var lastDay: LocalDate? = null
    // The cut is the earlier of now and the start of today. Normally that is midnight: programmes
    // that ended before today are dropped, and one running from yesterday into today stays with a
    // Yesterday header. The clock updates only every 30 s, so just after midnight now can trail
    // dayStart, and then now is the cut. Headers rely on the sort: lastDay changes only between
    // days, so each day gets exactly one header.
    return programs.filter { it.stopTimestamp > minOf(now, dayStart) }.sortedBy { it.startTimestamp }.flatMap { p ->
        val day = Instant.ofEpochSecond(p.startTimestamp).atZone(zone).toLocalDate()
        // Today, tomorrow and yesterday get the given labels. Any other day is formatted as
        // weekday, day and month, for example "Sat 6 Jul".
        val header = if (day == lastDay) null else EpgItem(null, when (day) {
            today -> todayLabel
            today.plusDays(1) -> tomorrowLabel
            today.minusDays(1) -> yesterdayLabel
            else -> day.format(fmt)
        })
        lastDay = day
        listOfNotNull(header, EpgItem(p, null))
    }
}

/**
 * Formats epoch seconds in the device zone as 24-hour time.
 */
private fun hhmm(seconds: Long): String =
    Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

@Composable
private fun EpgRow(item: EpgItem, now: Long, focusRequester: FocusRequester?, onClick: () -> Unit) {
    val label = item.dayLabel
    val p = item.program
    // A header item renders only its label. A programme item renders a clickable row, and an item
    // with neither renders nothing.
    if (label != null) {
        Text(label, color = Gold, fontSize = 12.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
    } else if (p != null) {
        val onNow = p.startTimestamp <= now && now < p.stopTimestamp
        Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .tvClickable(focusRequester = focusRequester, onClick = onClick)
            .background(if (onNow) SelectedFill else Color.Transparent, RoundedCornerShape(8.dp)).padding(8.dp)) {
            // Programmes that have ended are greyed.
            Text("${hhmm(p.startTimestamp)}  ${p.title}", color = if (p.stopTimestamp <= now) textTertiary else textPrimary,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (onNow) LinearProgressIndicator(
                progress = { ((now - p.startTimestamp).toFloat() / (p.stopTimestamp - p.startTimestamp)).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp), color = brandBlue,
            )
        }
    }
}

/** A programme of the guide: its times, state and synopsis, with Watch now, Go to channel and the reminder. */
@Composable
internal fun EpgDetailDialog(
    target: HomeViewModel.EpgDetailTarget, now: Long, isReminderSet: Boolean,
    onToggleReminder: () -> Unit, onWatchNow: () -> Unit, onGoToChannel: () -> Unit, onDismiss: () -> Unit,
) {
    val p = target.program
    val bodyScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // upcoming and ended can't both hold while stop ≥ start, so each programme falls into one of
    // three states: upcoming, on now, or ended.
    val upcoming = now < p.startTimestamp
    val ended = p.stopTimestamp <= now
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.title, color = textPrimary, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${target.channel.name} · ${hhmm(p.startTimestamp)} – ${hhmm(p.stopTimestamp)}", color = textSecondary, fontSize = 13.sp)
                // Both values round up to whole minutes. 61 s gives (61+59)/60 = 2, 60 s gives 1,
                // and 1 s gives 1.
                val left = (p.stopTimestamp - now + 59) / 60
                val until = (p.startTimestamp - now + 59) / 60
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(when { upcoming -> R.string.epg_badge_upcoming; ended -> R.string.epg_badge_ended; else -> R.string.epg_badge_now }),
                    color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(if (upcoming) Gold else if (ended) textTertiary else brandBlue, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                Text(
                        when {
                            ended -> stringResource(R.string.epg_ended)
                            !upcoming -> stringResource(R.string.epg_min_left, left)
                            // Anything up to one rounded minute away reads as starting now. Trace:
                            // 3700 s ahead gives until = 62, which shows as 1 h 2 min through
                            // epg_gap_hm.
                            until <= 1 -> stringResource(R.string.epg_starting_now)
                            until < 60 -> stringResource(R.string.epg_starts_in, stringResource(R.string.epg_gap_min, until))
                            else -> stringResource(R.string.epg_starts_in, stringResource(R.string.epg_gap_hm, until / 60, until % 60))
                        },
                    color = if (upcoming) Gold else brandBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                }
                Text(stringResource(R.string.epg_synopsis), color = textTertiary, fontSize = 12.sp)
                // The synopsis is limited to 160 dp and made focusable, so the D-pad can reach it,
                // and BodyScrollKeyHandler scrolls it through bodyScroll.
                Text(p.desc.ifBlank { stringResource(R.string.epg_no_description) }, color = textPrimary, fontSize = 14.sp,
                    modifier = Modifier.heightIn(max = 160.dp).focusable().onPreviewKeyEvent(BodyScrollKeyHandler(bodyScroll, scope))
                        .verticalScroll(bodyScroll))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Watch now is left out for ended programmes, and the reminder button appears
                    // only for upcoming ones. The dialog has no confirm button, so these buttons
                    // are its only actions besides closing.
                    if (!ended) TvButton(stringResource(R.string.epg_watch_now), onClick = onWatchNow)
                    TvOutlineButton(stringResource(R.string.epg_go_to_channel), onClick = onGoToChannel)
                    if (upcoming) TvOutlineButton(stringResource(if (isReminderSet) R.string.epg_reminder_set else R.string.epg_set_reminder),
                        onClick = onToggleReminder)
                }
            }
        },
        confirmButton = {},
        containerColor = PopupSurface,
    )
}

/** Asks whether to keep the edits made to an order or to the hidden set. */
@Composable
internal fun SaveChangesDialog(onSave: () -> Unit, onDiscard: () -> Unit) {
    // An outside tap or Back counts as Discard.
    AlertDialog(
        onDismissRequest = onDiscard,
        title = ComposableSingletonsHomeScreen.saveDialogTitle,
        text = ComposableSingletonsHomeScreen.saveDialogText,
        confirmButton = { TextButton(onClick = onSave, content = ComposableSingletonsHomeScreen.saveLabel) },
        dismissButton = { TextButton(onClick = onDiscard, content = ComposableSingletonsHomeScreen.discardLabel) },
        containerColor = PopupSurface,
    )
}

@Composable
internal fun CategoryActionMenu(catName: String, onReorder: () -> Unit, onHide: () -> Unit, onDismiss: () -> Unit) {
    // Both actions close nothing themselves; the caller's callbacks clear the menu target.
    ActionMenu(stringResource(R.string.menu_category_options), catName, onDismiss) {
        TvOutlineButton(stringResource(R.string.menu_move_reorder), onClick = onReorder)
        TvOutlineButton(stringResource(R.string.menu_hide_category), onClick = onHide)
    }
}

@Composable
internal fun ChannelActionMenu(
    channel: Channel, isFavorite: Boolean, inBouquet: Boolean,
    onFavorite: () -> Unit, onAddToBouquet: () -> Unit, onHide: () -> Unit, onDismiss: () -> Unit,
) {
    ActionMenu(stringResource(R.string.menu_channel_options), channel.name, onDismiss) {
        // Favourites is the filled button; the other two actions are outlined.
        TvButton(stringResource(if (isFavorite) R.string.menu_remove_favorites else R.string.menu_add_favorites), onClick = onFavorite)
        TvOutlineButton(stringResource(R.string.menu_add_to_bouquet), onClick = onAddToBouquet)
        TvOutlineButton(stringResource(if (inBouquet) R.string.menu_remove_from_bouquet else R.string.menu_hide_channel), onClick = onHide)
    }
}

@Composable
private fun ActionMenu(title: String, subject: String, onDismiss: () -> Unit, actions: @Composable () -> Unit) {
    // The subject sits in gold above the actions. The only dismiss control is Cancel, which calls
    // the same onDismiss as an outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(subject, color = Gold); actions() } },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsHomeScreen.cancelLabel) },
        containerColor = PopupSurface,
    )
}
