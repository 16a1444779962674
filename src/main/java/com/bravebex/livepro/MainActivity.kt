/*
 * Starts the app and runs all of its navigation. MainActivity applies the chosen locale to the
 * context and runs service setup once per process. It then hosts AppRoot, which keeps a back stack
 * of Screen values in Compose state. The stack stays null until the saved profiles load, and
 * AppRoot draws only the top entry, with an animated transition. Screen callbacks push, pop or
 * replace that stack. Profile choice goes through selectProfile, which sets the session and the
 * active profile before it makes Home the only screen. The reminder dialog and the update banner
 * are drawn over the current screen in the same Box.
 */
package com.bravebex.livepro

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.bravebex.livepro.i18n.AppLocale
import com.bravebex.livepro.network.HostRegistry
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.ui.theme.BravebexTheme
import kotlinx.coroutines.Dispatchers
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.data.loadStartupScreen
import com.bravebex.livepro.device.deviceCode
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.AppUpdate
import com.bravebex.livepro.network.SearchIndex
import com.bravebex.livepro.network.Session
import com.bravebex.livepro.network.Telemetry
import com.bravebex.livepro.ui.screens.HomeScreen
import com.bravebex.livepro.ui.screens.HomeTab
import com.bravebex.livepro.ui.screens.LiveNavRequest
import com.bravebex.livepro.ui.screens.LoginScreen
import com.bravebex.livepro.ui.screens.MovieDetailScreen
import com.bravebex.livepro.ui.screens.PlayerQueueItem
import com.bravebex.livepro.ui.screens.PlayerScreen
import com.bravebex.livepro.ui.screens.SeriesDetailScreen
import com.bravebex.livepro.ui.screens.WelcomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.screens.HomeViewModel
import com.bravebex.livepro.ui.screens.ProfilesScreen
import com.bravebex.livepro.ui.screens.ReminderFiredDialog
import com.bravebex.livepro.ui.screens.SearchScreen
import com.bravebex.livepro.ui.screens.SettingsScreen
import com.bravebex.livepro.ui.screens.UpdateAvailableBanner
import kotlinx.coroutines.delay

/** What the host starts: AppRoot in the app's theme and language, after the services it needs. */
class MainActivity : ComponentActivity() {
    /**
     * The wrapped context becomes the activity's base context, so every resource and string that
     * Compose reads later comes from the language AppLocale picks.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLocale.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per process (per Application), not again when the activity is recreated.
        if (startedIn !== application) {
            // startedIn lives in the companion, so it outlasts activity recreation for the life of
            // the process; a recreated activity finds the same Application and skips this block.
            startedIn = application
            Telemetry.init(this)
            Telemetry.register()
            WatchPresence.init(application)
            // The cached hosts are loaded synchronously before the refresh, so lookups already
            // have data while the IO refresh is still running; lifecycleScope cancels that refresh
            // if this activity is destroyed.
            HostRegistry.loadCached(this)
            lifecycleScope.launch(Dispatchers.IO) { HostRegistry.refresh(applicationContext) }
        }
        setContent { BravebexTheme { AppRoot() } }
    }

    private companion object {
        /**
         * This is compared by identity with application and is null when the process starts, so
         * the first onCreate always runs the setup.
         */
        var startedIn: Application? = null
    }
}

@Composable
fun AppRoot() {
    // Inicia nulo; definido após carregar os perfis salvos.
    val stackState = remember { mutableStateOf<List<Screen>?>(null) }
    // The MutableState objects themselves are passed to the top-level helpers, so those helpers
    // can change the stack, profiles and tab from coroutines; the delegated vars read and write
    // the same state.
    var stack by stackState
    val profilesState = remember { mutableStateOf<List<Profile>>(emptyList()) }
    var profiles by profilesState
    val homeTabState = remember { mutableStateOf(HomeTab.HOME) }
    var homeTab by homeTabState
    // This holds a channel target from Search until HomeScreen calls onLiveNavConsumed.
    var pendingLiveNav by remember { mutableStateOf<LiveNavRequest?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Código deste aparelho, exibido nas telas de boas-vindas, perfis e ajustes.
    val deviceCode = remember { ctx.deviceCode() }


    // Checa ao abrir o app se há nova versão: se houver, sugere atualizar (só sugere, não obriga).
    var updateRelease by remember { mutableStateOf<AppUpdate.Release?>(null) }
    var updateBannerDismissed by remember { mutableStateOf(false) }
    // The key is Unit, so this runs once while AppRoot stays composed; a null fetch or no newer
    // version leaves updateRelease null, and then the banner never appears.
    LaunchedEffect(Unit) {
        val release = AppUpdate.fetch()
        if (release != null && AppUpdate.isUpdateAvailable(release)) updateRelease = release
    }

    // Carrega os perfis salvos: se houver, vai direto pra tela de perfis; senão, pra tela de boas-vindas.
    LaunchedEffect(Unit) {
        // Until stack is set below, AppRoot returns early and draws nothing.
        val saved = ctx.loadProfiles()
        profiles = saved
        // For example, no saved profiles gives [Welcome], and two saved profiles give [Profiles].
        stack = listOf(if (saved.isEmpty()) Screen.Welcome else Screen.Profiles)
        // This runs as a child after the first screen is chosen, so the screen shows at once; the
        // sync receives the state objects and may later replace the profiles or the stack.
        launch { appRootSyncAndLoad(ctx, saved, profilesState, stackState) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // When the observer is added, the lifecycle replays its current state, so the first
        // ON_START is the launch itself, which the load effect already handles; only later starts,
        // such as a return from the background, call resumeOnStart.
        var firstStart = true
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_START) return@LifecycleEventObserver
            if (firstStart) {
                firstStart = false
                return@LifecycleEventObserver
            }
            scope.launch { resumeOnStart(ctx, profilesState, stackState) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a disposed AppRoot from launching work on its
        // cancelled scope.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    fun push(screen: Screen) {
        // A push onto a null stack starts from an empty list, so the pushed screen becomes the
        // only entry.
        stack = (stack ?: emptyList()) + screen
    }

    // Volta uma tela, mantendo sempre a primeira da pilha.
    fun pop() {
        val s = stack ?: return
        // A stack with one entry is left as it is, so back on the root screen does nothing here.
        if (s.size > 1) stack = s.dropLast(1)
    }

    // This checks the entry under the top one. [Home, MovieDetail] gives true, [Home, Search,
    // MovieDetail] gives false, and a single-entry stack looks up index -1, gets null and gives
    // false.
    fun parentIsHome(): Boolean = stack?.let { it.getOrNull(it.size - 2) } == Screen.Home

    fun selectProfile(p: Profile) = selectProfile(deviceCode, scope, stackState, ctx, homeTabState, p)

    fun play(
        url: String,
        title: String,
        iconUrl: String,
        type: String,
        mediaId: String = "",
        categoryId: String = "",
        queue: List<PlayerQueueItem>? = null,
        startIndex: Int = 0,
    ) {
        // The history item takes its timestamp when the player is pushed, but it is saved only
        // once playback starts (see the Player branch).
        val item = WatchHistoryItem(title, iconUrl, url, type, System.currentTimeMillis(), categoryId, mediaId)
        push(Screen.Player(url, title, iconUrl, queue, startIndex, item))
    }

    // While the profiles are still loading, nothing is composed past this point.
    val current = stack ?: return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

    // Transição suave entre a tela atual e a que entra (fade + leve scale).
    AnimatedContent(
        targetState = current.last(),
        transitionSpec = {
            (fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.98f)) togetherWith
                    fadeOut(tween(160))
        },
        label = "screen",
    ) { s ->
        when (s) {
            Screen.Welcome -> WelcomeScreen(
                onAddPlaylist = { push(Screen.Login) },
                onCheckPlaylist = {
                    appRootReconcileCount(ctx, profilesState, stackState)
                },
                deviceCode = deviceCode,
            )
            // Reload and remove run in scope and work on the state objects, so their results can
            // replace both the profile list and the stack.
            Screen.Profiles -> ProfilesScreen(
                profiles = profiles,
                deviceCode = deviceCode,
                onSelect = { p ->
                    selectProfile(p)
                },
                onAddPlaylist = { push(Screen.Login) },
                onReload = { scope.launch { reconcileProfiles(ctx, profilesState, stackState) } },
                onRemove = { snapshot ->
                    scope.launch { removeProfileAndReconcile(ctx, snapshot, profilesState, stackState) }
                },
                connect = { p ->
                    connectProfile(ctx, p)
                },
            )
            Screen.Login -> LoginScreen(
                onBack = { pop() },
                onLoggedIn = { p -> scope.launch {
                    // Adding the profile and selecting it happen in one coroutine, so the new
                    // profile's session is set before Home is shown.
                    addProfileAndSelect(ctx, p, profilesState, stackState, deviceCode, scope, homeTabState) } },
            )
            // onOpenPlayer pushes a Player without a history item, so that playback is not
            // recorded; the EPG path goes through play as LIVE, so it is recorded.
            Screen.Home -> HomeScreen(
                homeTab = homeTab,
                onHomeTabChange = { homeTab = it },
                onOpenSearch = { push(Screen.Search) },
                onOpenPlayer = { url, title -> push(Screen.Player(url, title)) },
                onOpenLiveEpgPlayer = { url, title, icon -> play(url, title, icon, "LIVE") },
                onPlayMovie = { movie, catId -> push(Screen.MovieDetail(movie, catId)) },
                onPlaySeries = { series, catId -> push(Screen.SeriesDetail(series, catId)) },
                liveNavRequest = pendingLiveNav,
                onLiveNavConsumed = { pendingLiveNav = null },
                onOpenSettings = { push(Screen.Settings()) },
            )
            is Screen.Settings -> SettingsScreen(
                profiles = profiles,
                currentUsername = Session.username,
                deviceCode = deviceCode,
                onBack = { pop() },
                onAddProfile = { push(Screen.Login) },
                onEditProfile = { p -> selectProfile(p) },
                onDeleteProfile = { p -> scope.launch {
                    // Deleting a profile gets the same selection helpers, so removing the active
                    // account can move the app to another screen.
                    appRootRemoveProfile(p, ctx, profilesState, stackState, deviceCode, scope, homeTabState) } },
                openUpdateOnLaunch = s.openUpdate,
            )
            // A chosen channel replaces the whole stack with Home instead of pushing, and the
            // request waits in pendingLiveNav. Movie and series results become minimal VodStream
            // and SeriesItem objects with their other fields left empty.
            Screen.Search -> SearchScreen(
                onPlayChannel = { r ->
                    // Volta para a aba LIVE com o canal alvo para o HomeScreen navegar até ele.
                    pendingLiveNav = LiveNavRequest(r.id, r.categoryId, r.name, r.imageUrl)
                    homeTab = HomeTab.LIVE
                    stack = listOf(Screen.Home)
                },
                onOpenMovie = { r -> push(Screen.MovieDetail(
                    VodStream(r.id, r.name, r.imageUrl, "", r.ext))) },
                onOpenSeries = { r -> push(Screen.SeriesDetail(
                    SeriesItem(r.id, r.name, r.imageUrl, "", "", "", ""))) },
                onBack = { pop() },
            )
            is Screen.MovieDetail -> MovieDetailScreen(
                movie = s.movie,
                onPlayClick = { url, title, icon ->
                    play(url, title, icon, "MOVIE", mediaId = s.movie.id.toString(), categoryId = s.categoryId)
                },
                onBack = {
                    // Se o detalhe foi aberto pelo Home, volta na aba de filmes.
                    if (parentIsHome()) homeTab = HomeTab.MOVIES
                    pop()
                },
            )
            is Screen.SeriesDetail -> SeriesDetailScreen(
                series = s.series,
                onPlayEpisode = { list, index, seriesId ->
                    list.getOrNull(index)?.let { ep ->
                        play(
                            url = ep.url,
                            title = ep.title,
                            iconUrl = ep.iconUrl,
                            type = "SERIES",
                            mediaId = seriesId.toString(),
                            categoryId = s.categoryId,
                            queue = list,
                            startIndex = index,
                        )
                    }
                },
                onBack = {
                    if (parentIsHome()) homeTab = HomeTab.SERIES
                    pop()
                },
            )
            is Screen.Player -> PlayerScreen(
                streamUrl = s.url,
                title = s.title,
                iconUrl = s.iconUrl,
                onBack = { pop() },
                queue = s.queue,
                initialIndex = s.startIndex,
                onPlaybackStarted = {
                    // Registra o histórico de exibição.
                    s.history?.let { scope.launch { appRootSaveWatchedItem(ctx, it) } }
                },
            )
        }
    }

    // Lembretes disparados aparecem em qualquer tela após a escolha do perfil.
    val screen = current.last()
    // The dialog is kept off the screens shown before a profile is chosen.
    if (screen != Screen.Welcome && screen != Screen.Login && screen != Screen.Profiles) {
        // The key includes the active profile's namespace, so switching profiles gives a separate
        // HomeViewModel instance.
        val notifyVm: HomeViewModel =
            viewModel(key = "home_${ActiveProfile.ns}")
        val fired by notifyVm.reminderFired.collectAsStateWithLifecycle()
        fired?.let { r ->
            ReminderFiredDialog(
                reminder = r,
                onWatch = {
                    homeTab = HomeTab.LIVE
                    stack = listOf(Screen.Home)
                    notifyVm.watchReminderFired()
                },
                onDismiss = notifyVm::dismissReminderFired,
            )
        }
    }

    // Banner de nova versão: tocar abre Ajustes com a atualização. Some sozinho após alguns segundos.
    val pendingRelease = updateRelease
    // The banner shows only on Home and only until it is dismissed, either by a tap or by the
    // timer below.
    if (pendingRelease != null && !updateBannerDismissed && current.last() == Screen.Home) {
        UpdateAvailableBanner(
            version = pendingRelease.versionName,
            onTap = {
                updateBannerDismissed = true
                push(Screen.Settings(openUpdate = true))
            },
            onDismiss = { updateBannerDismissed = true },
        )
        // The timer starts when the banner first composes. If the user leaves Home before nine
        // seconds pass, the effect leaves composition and is cancelled, so on return the banner
        // reappears and the timer starts again.
        LaunchedEffect(pendingRelease) {
            delay(9000)
            updateBannerDismissed = true
        }
    }
    }
}

/**
 * This is shared by the local overload in AppRoot, which passes its remembered state.
 */
internal fun selectProfile(
    deviceCode: String,
    scope: CoroutineScope,
    stack: MutableState<List<Screen>?>,
    ctx: Context,
    homeTab: MutableState<HomeTab>,
    p: Profile,
) {
    // A blocked profile sends the user back to the Profiles list and leaves the session unchanged.
    if (p.blocked) {
        stack.value = listOf(Screen.Profiles)
        return
    }
    // Troca de conta: o índice de busca da conta anterior não vale mais.
    if (ActiveProfile.nsOf(p.username) != ActiveProfile.ns) SearchIndex.reset()
    // The namespace check above has to come before ActiveProfile.set, because after the set ns
    // would already match the new user. The session and the active profile are set before the
    // launch, so Home is built with them in place.
    Session.set(p.host, p.username, p.password)
    ActiveProfile.set(p.username)
    Telemetry.reportLogin(deviceCode, p.username, p.host, p.serviceKey)
    scope.launch {
        val startup = ctx.loadStartupScreen()
        // "Último canal" só abre em LIVE se houver algum canal recente.
        val resumeLive = startup == StartupScreen.LAST_CHANNEL && ctx.loadRecentByType("LIVE").isNotEmpty()
        homeTab.value = if (startup == StartupScreen.LIVE || resumeLive) HomeTab.LIVE else HomeTab.HOME
        // The stack is replaced instead of pushed onto, so back from Home cannot return to
        // Profiles or Login.
        stack.value = listOf(Screen.Home)
    }
}
