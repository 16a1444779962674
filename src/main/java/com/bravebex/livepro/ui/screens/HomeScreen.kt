/*
 * Builds the Home screen: a header row of tab buttons with search and settings, the selected tab's
 * content under it, and overlays for the back-to-exit hint and the favourite toast, plus the exit
 * dialog. The caller owns the selected tab and passes it in, and the header reports changes back
 * through onHomeTabChange. Each tab switch triggers loading on the view models: categories and EPG
 * for Live TV, history for the dashboard. Back is handled in two steps through two remembered
 * flags. The file also holds the reminder dialog, the update banner and a section header.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.i18n.findActivity
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.components.TvOutlineButton
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.PopupSurface
import com.bravebex.livepro.ui.theme.ReminderGreen
import com.bravebex.livepro.ui.theme.ReminderGreenText
import com.bravebex.livepro.ui.theme.SurfaceHigh
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * Home: the tabs (dashboard, live TV, movies, series) with search and settings, the back-to-exit
 * hint and dialog, and the favourite toast. The view model key is the one AppRoot's reminder
 * lookup uses, so both share one instance per profile.
 */
@Composable
internal fun HomeScreen(
    homeTab: HomeTab,
    onHomeTabChange: (HomeTab) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenPlayer: (url: String, title: String) -> Unit,
    onOpenLiveEpgPlayer: (url: String, title: String, iconUrl: String) -> Unit,
    onPlayMovie: (VodStream, categoryId: String) -> Unit,
    onPlaySeries: (SeriesItem, categoryId: String) -> Unit,
    liveNavRequest: LiveNavRequest?,
    onLiveNavConsumed: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Every key ends in ActiveProfile.ns, so each profile gets its own stored instance of each
    // view model. Once ns changes, these calls resolve to different instances and no longer reuse
    // the state of the profile that was active before.
    val vm: HomeViewModel = viewModel(key = "home_${ActiveProfile.ns}")
    val dashVm: DashboardViewModel = viewModel(key = "dash_${ActiveProfile.ns}")
    val moviesVm: MoviesViewModel = viewModel(key = "movies_${ActiveProfile.ns}")
    val seriesVm: SeriesViewModel = viewModel(key = "series_${ActiveProfile.ns}")
    val favToast by vm.favToast.collectAsStateWithLifecycle()
    // The result is used only through activity?.finish() in the exit dialog, so if no activity is
    // found, Exit does nothing.
    val activity = LocalContext.current.findActivity()
    // Both flags use plain remember rather than saved state, so they go back to false if this
    // composition is recreated.
    var showExitHint by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }

    // A jump to a live channel (from Search, or a reminder) lands on the LIVE tab at that channel.
    LaunchedEffect(liveNavRequest) {
        // The effect restarts each time the request changes, and a null request returns at once.
        // The category is looked up in allCats as it stands at that moment, and null is passed if
        // no id matches. onLiveNavConsumed runs after the navigation so the caller can drop the
        // request; the effect then restarts with null and stops here.
        val req = liveNavRequest ?: return@LaunchedEffect
        vm.navigateToLiveChannel(vm.allCats.value.find { it.id == req.categoryId }, req.streamId, req.name, req.iconUrl)
        onLiveNavConsumed()
    }
    LaunchedEffect(homeTab) {
        // Runs on the first composition and on every tab change. Live TV picks its initial
        // category before starting the EPG load, and Home refreshes the dashboard history. Movies
        // and Series trigger nothing here.
        if (homeTab == HomeTab.LIVE) { vm.autoSelectInitialCategory(); vm.ensureEpgLoaded() }
        if (homeTab == HomeTab.HOME) dashVm.refreshHistory()
    }
    // The first Back shows the hint for a moment; Back again while it shows asks to exit.
    LaunchedEffect(showExitHint) {
        // When the hint turns on, this waits 2.5 s and then hides it. If a second Back clears the
        // hint sooner, the key changes, so the effect is cancelled and restarts with false, which
        // does nothing.
        if (showExitHint) { delay(2_500); showExitHint = false }
    }
    BackHandler {
        // Trace: Back turns the hint on; Back within 2.5 s turns it off and opens the exit dialog;
        // Back after the timeout just shows the hint again. The Live TV tab registers its own
        // BackHandlers later inside this composition. While those are enabled they take Back
        // first, so this handler only runs when they are off.
        if (showExitHint) { showExitHint = false; showExitDialog = true } else showExitHint = true
    }

    Box(Modifier.fillMaxSize().background(Canvas)) {
        Column(Modifier.fillMaxSize()) {
            HomeTabs(homeTab, onHomeTabChange, onOpenSearch, onOpenSettings)
            // weight(1f) gives the tab content all the height left under the tab row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (homeTab) {
                    HomeTab.HOME -> DashboardContent(vm, dashVm, onOpenPlayer, onOpenLiveEpgPlayer, onPlayMovie, onPlaySeries)
                    HomeTab.LIVE -> LiveTvContent(vm)
                    // The content reports only the stream. The category id is read from
                    // moviesVm.selectedCat at click time, and "" is passed when no category is
                    // selected. Series does the same through seriesVm.
                    HomeTab.MOVIES -> MoviesContent({ onPlayMovie(it, moviesVm.selectedCat.value?.id ?: "") }, moviesVm)
                    HomeTab.SERIES -> SeriesContent({ onPlaySeries(it, seriesVm.selectedCat.value?.id ?: "") }, seriesVm)
                }
            }
        }
        // Declared after the Column inside the Box, so the hint draws over the tab content at the
        // bottom centre.
        AnimatedVisibility(
            visible = showExitHint,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut(),
            content = ComposableSingletonsHomeScreen.pressBackToExitHint,
        )
        // The toast shows while vm.favToast holds a message and disappears when it goes back to
        // null. It sits 96 dp up from the bottom edge, above the spot where the exit hint appears.
        favToast?.let { msg ->
            Text(
                msg, color = textPrimary, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)
                    .background(SurfaceHigh, RoundedCornerShape(12.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
    }

    // Exit finishes the activity. Cancel and an outside tap only close the dialog. The hint is
    // already off at that point, so the next Back starts over with the hint.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            icon = ComposableSingletonsHomeScreen.exitDialogIcon,
            title = ComposableSingletonsHomeScreen.exitDialogTitle,
            text = ComposableSingletonsHomeScreen.exitDialogText,
            confirmButton = { TextButton(onClick = { activity?.finish() }, content = ComposableSingletonsHomeScreen.exitLabel) },
            dismissButton = { TextButton(onClick = { showExitDialog = false }, content = ComposableSingletonsHomeScreen.cancelLabel) },
            containerColor = PopupSurface,
        )
    }
}

@Composable
private fun HomeTabs(tab: HomeTab, onTab: (HomeTab) -> Unit, onSearch: () -> Unit, onSettings: () -> Unit) {
    val isTv = LocalIsTv.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Dimens.screenH(isTv), vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Home is an icon button; the other three tabs are outline buttons built from a list
        // pairing each tab with its label. A button is marked active or selected when its tab is
        // the current one.
        TvIconButton(Icons.Default.Home, stringResource(R.string.home_tab), onClick = { onTab(HomeTab.HOME) }, active = tab == HomeTab.HOME)
        for ((t, label) in listOf(HomeTab.LIVE to R.string.live_tv, HomeTab.MOVIES to R.string.content_movies, HomeTab.SERIES to R.string.content_series)) {
            TvOutlineButton(stringResource(label), onClick = { onTab(t) }, selected = tab == t)
        }
        // The empty weighted Box takes the free width, which pushes search and settings to the end
        // of the row.
        Box(Modifier.weight(1f))
        TvIconButton(Icons.Default.Search, stringResource(R.string.search_hint), onClick = onSearch)
        TvIconButton(Icons.Default.Settings, stringResource(R.string.settings_title), onClick = onSettings)
    }
}

/** Shown over any screen after the profile is chosen when a programme with a reminder starts. */
@Composable
internal fun ReminderFiredDialog(reminder: Reminder, onWatch: () -> Unit, onDismiss: () -> Unit) {
    // An outside tap and Ignore both call onDismiss; only Watch now calls onWatch. The text fills
    // epg_is_starting_on with the programme title first and the channel name second.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { AsyncImage(model = reminder.iconUrl, contentDescription = null, modifier = Modifier.size(48.dp)) },
        title = { Text(stringResource(R.string.epg_starting_now), color = ReminderGreenText, fontWeight = FontWeight.Bold) },
        text = { Text(stringResource(R.string.epg_is_starting_on, reminder.title, reminder.channelName), color = textPrimary) },
        confirmButton = { TvButton(stringResource(R.string.epg_watch_now), onClick = onWatch) },
        dismissButton = { TvOutlineButton(stringResource(R.string.epg_ignore), onClick = onDismiss) },
        containerColor = PopupSurface,
        iconContentColor = ReminderGreen,
    )
}

/** The newer-release banner on Home: tapping it opens Settings on the update; the cross hides it. */
@Composable
internal fun UpdateAvailableBanner(version: String, onTap: () -> Unit, onDismiss: () -> Unit) {
    // The Box fills the screen only to place the card at the top end. The card itself is at most
    // 420 dp wide.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopEnd) {
        Row(
            Modifier.widthIn(max = 420.dp).background(SurfaceHigh, RoundedCornerShape(16.dp)).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets the text column stay as narrow as its content but
            // never take more than the space left, so long text cannot push the close button out
            // of the row.
            Column(Modifier.weight(1f, fill = false).tvClickable(onClick = onTap).padding(12.dp)) {
                Text(stringResource(R.string.settings_update_banner_title), color = textPrimary, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.settings_update_banner_sub, version), color = textSecondary, fontSize = 13.sp)
            }
            TvIconButton(Icons.Default.Close, stringResource(R.string.cd_dismiss), onClick = onDismiss, size = 40)
        }
    }
}

@Composable
internal fun SectionHeader(title: String) {
    // The 18 dp top padding separates the header from the section above, and the 8 dp bottom
    // padding separates it from its own content.
    Text(title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp))
}
