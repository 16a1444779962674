/*
 * Drives the live-TV home screen: it loads provider categories and their channels, applies saved
 * order and hidden sets, and adds virtual categories for favourites, recently watched and user
 * bouquets. _allChannels holds the working list for the selected category, and
 * refreshChannelDisplay derives the visible ChState from it, so every edit path writes
 * _allChannels first and then recomputes the display. Playback uses one lazily built ExoPlayer.
 * doPlay switches channels, and errorListener, the watchdog and onLiveFailed reconnect with
 * growing delays until the player reports ready. In parallel, an EPG loop downloads XMLTV at most
 * every 12 hours, and a reminder loop polls every 20 seconds. Most edits update the in-memory
 * flows at once and persist them in a launched coroutine.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.data.loadBouquets
import com.bravebex.livepro.data.loadFavoriteChannels
import com.bravebex.livepro.data.loadFavorites
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.data.loadReminders
import com.bravebex.livepro.data.loadStartupScreen
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.player.liveRenderersFactory
import com.bravebex.livepro.ui.components.PlaybackError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import com.bravebex.livepro.data.saveReminders
import com.bravebex.livepro.network.SearchIndex
import com.bravebex.livepro.R
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadLiveCatPrefs
import com.bravebex.livepro.data.saveLiveCatHidden
import com.bravebex.livepro.data.saveLiveCatOrder
import com.bravebex.livepro.network.getCategories
import kotlinx.coroutines.isActive
import com.bravebex.livepro.data.applyHidden
import com.bravebex.livepro.data.loadChannelPrefs
import com.bravebex.livepro.data.loadLastLiveCatId
import com.bravebex.livepro.data.saveLastLiveCatId
import com.bravebex.livepro.network.getChannels
import com.bravebex.livepro.data.saveBouquets
import java.util.UUID
import com.bravebex.livepro.data.saveChannelHidden
import com.bravebex.livepro.data.saveChannelOrder
import com.bravebex.livepro.data.saveFavoriteChannels
import com.bravebex.livepro.data.saveFavorites
import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.network.withXmltvStream
import kotlinx.coroutines.withContext
import com.bravebex.livepro.device.DeviceCapabilities
import kotlinx.coroutines.withTimeoutOrNull
import com.bravebex.livepro.data.StartupScreen

class HomeViewModel(internal val app: Application) : AndroidViewModel(app) {


    /**
     * Falls back to "default" when the profile namespace is blank, so per-profile file names never
     * end in an empty suffix.
     */
    private val ns              = ActiveProfile.ns.ifBlank { "default" }
    /**
     * Per-profile file name; the EPG loop reads and writes the last download time through
     * readSavedEpgTimestamp and writeEpgTimestamp.
     */
    internal val epgTimestampFile  = File(app.filesDir, "epg_timestamp_$ns.txt")

    // ── EPG in-memory store ───────────────────────────────────────────────
    internal val epgStore = EpgStore(app, ActiveProfile.ns)

    // Delete the legacy single-file EPG cache (epg_cache_<ns>.bin)
    init { runCatching { File(app.filesDir, "epg_cache_$ns.bin").delete() } }

    // ── Categories ────────────────────────────────────────────────────────
    internal val _allCats       = MutableStateFlow<List<Category>>(emptyList())
    /**
     * Hidden categories are keyed by name, not id, matching how loadCategories orders them by
     * name.
     */
    private val _hiddenCatNames= MutableStateFlow<Set<String>>(emptySet())
    /**
     * Starts true so autoSelectInitialCategory waits for the first load instead of picking from an
     * empty list.
     */
    private val _catsLoading   = MutableStateFlow(true)
    private val _catsError     = MutableStateFlow<String?>(null)

    val allCats        : StateFlow<List<Category>> = _allCats.asStateFlow()
    val hiddenCatNames : StateFlow<Set<String>>    = _hiddenCatNames.asStateFlow()
    val catsLoading    : StateFlow<Boolean>        = _catsLoading.asStateFlow()
    val catsError      : StateFlow<String?>        = _catsError.asStateFlow()

    // ── Selected category ────────────────────────────────────────────────
    internal val _selectedCat = MutableStateFlow<Category?>(null)
    val selectedCat: StateFlow<Category?> = _selectedCat.asStateFlow()

    // ── Editing categories mode ──────────────────────────────────────────
    private val _editingCats = MutableStateFlow(false)
    val editingCats: StateFlow<Boolean> = _editingCats.asStateFlow()

    // ── Channels ─────────────────────────────────────────────────────────
    internal val _channels       = MutableStateFlow<ChState>(ChState.Idle)
    /**
     * The full working list for the selected category, including hidden channels; _channels is
     * what the UI renders and is rebuilt from this list by refreshChannelDisplay.
     */
    private val _allChannels    = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Channel names hidden in the current provider category; the favourites and bouquet branches
     * reset it to empty, since those lists remove channels instead of hiding them.
     */
    private val _hiddenChNames  = MutableStateFlow<Set<String>>(emptySet())
    private val _editingChannels = MutableStateFlow(false)

    val channels        : StateFlow<ChState>        = _channels.asStateFlow()
    val allChannels     : StateFlow<List<Channel>>  = _allChannels.asStateFlow()
    val hiddenChNames   : StateFlow<Set<String>>    = _hiddenChNames.asStateFlow()
    val editingChannels : StateFlow<Boolean>        = _editingChannels.asStateFlow()

    // ── Pending channel to scroll to / focus ──────────────────────────────
    internal val _pendingScrollChannelId = MutableStateFlow<Int?>(null)
    internal val _pendingFocusChannelId  = MutableStateFlow<Int?>(null)
    /**
     * Set by navigation and exitFullscreen; the UI clears each one through consumeScroll or
     * consumeFocus once handled, so the same request is not replayed.
     */
    val pendingScrollChannelId : StateFlow<Int?> = _pendingScrollChannelId.asStateFlow()
    val pendingFocusChannelId  : StateFlow<Int?> = _pendingFocusChannelId.asStateFlow()

    // ── Mini-player / player ──────────────────────────────────────────────
    internal val _miniPlayer   = MutableStateFlow<MiniPlayerState?>(null)
    /**
     * Null until obtainPlayer first builds a player, and set back to null by stopPlayer after
     * release.
     */
    internal val _exoPlayer    = MutableStateFlow<ExoPlayer?>(null)
    val miniPlayer : StateFlow<MiniPlayerState?> = _miniPlayer.asStateFlow()
    val exoPlayer  : StateFlow<ExoPlayer?>       = _exoPlayer.asStateFlow()
    /**
     * TOO_HIGH_RES is sticky: onLiveFailed returns early while it is set, so an unsupported stream
     * is not retried.
     */
    private val _playbackError = MutableStateFlow<PlaybackError?>(null)
    val playbackError : StateFlow<PlaybackError?> = _playbackError.asStateFlow()
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting : StateFlow<Boolean> = _reconnecting.asStateFlow()
    /**
     * Only one reconnect is in flight at a time; onLiveFailed checks isActive before starting
     * another.
     */
    private var reconnectJob: Job? = null
    private var watchdogJob:  Job? = null
    /**
     * The coroutine loading the selected category's channels; selectCategory cancels it before
     * each new selection.
     */
    private var channelsJob:  Job? = null
    /**
     * Number of reconnects since the last ready state; it picks the delay in retryDelayMs and is
     * reset on READY, on a new channel and on stop.
     */
    private var retryAttempt  = 0

    /**
     * If buffering lasts 10 seconds without reaching READY, the watchdog treats the stream as
     * failed.
     */
    private val watchdogMs = 10_000L
    /**
     * Registered once on the player in obtainPlayer; it maps player state changes and errors onto
     * the watchdog, the reconnect loop and the error flow.
     */
    private val errorListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Buffering arms the watchdog only while no error is shown, so a TOO_HIGH_RES stop
                // does not restart the reconnect cycle.
                Player.STATE_BUFFERING -> if (_playbackError.value == null) armWatchdog()
                // Reaching READY ends the failure cycle: pending watchdog and reconnect jobs are
                // cancelled and the backoff goes back to 3 seconds.
                Player.STATE_READY     -> { watchdogJob?.cancel(); reconnectJob?.cancel(); retryAttempt = 0; _reconnecting.value = false }
                // A live stream that reaches the end is handled like a failure and reconnected.
                Player.STATE_ENDED     -> onLiveFailed()
                else -> {}
            }
        }
        // Proactive: fires when ExoPlayer discovers the resolution from the stream
        override fun onVideoSizeChanged(size: androidx.media3.common.VideoSize) {
            // A height of 0 is skipped because the size is not known yet; DeviceCapabilities
            // decides whether this height is blocked.
            if (size.height > 0 && _playbackError.value == null &&
                DeviceCapabilities.shouldBlock4k(size.height)
            ) {
                watchdogJob?.cancel(); reconnectJob?.cancel(); _reconnecting.value = false
                _playbackError.value = PlaybackError.TOO_HIGH_RES
                // Stopping the player without clearing items leaves the mini-player state in
                // place, so the UI can show the error for this channel.
                _exoPlayer.value?.stop()
                WatchPresence.stopped()
            }
        }
        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            watchdogJob?.cancel()
            // A decoder capacity error counts as TOO_HIGH_RES only on devices without 4K support;
            // every other error, and this one on 4K devices, goes to onLiveFailed.
            if (error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES &&
                !DeviceCapabilities.supports4k()
            ) {
                reconnectJob?.cancel(); _reconnecting.value = false
                _playbackError.value = PlaybackError.TOO_HIGH_RES
                WatchPresence.stopped()
            } else onLiveFailed()
        }
    }

    // ── EPG state ─────────────────────────────────────────────────────────
    internal val _epgStatus = MutableStateFlow<EpgStatus>(EpgStatus.Idle)
    val epgStatus: StateFlow<EpgStatus> = _epgStatus.asStateFlow()
    /**
     * Programmes keyed by EPG channel id for the channels now listed, with the time offset already
     * applied by refreshEpgForCurrentChannels.
     */
    private val _epgData = MutableStateFlow<Map<String, List<EpgProgram>>>(emptyMap())
    val epgData: StateFlow<Map<String, List<EpgProgram>>> = _epgData.asStateFlow()

    // ── Favorites / Bouquets ──────────────────────────────────────────────
    private val _favorites        = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Favourite channels in display order; _favorites holds the same channels as a set of names
     * for fast membership checks.
     */
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _bouquets         = MutableStateFlow<List<Bouquet>>(emptyList())
    /**
     * A localized message shown for about 1.6 seconds after a favourite toggle; null hides it.
     */
    private val _favToast         = MutableStateFlow<String?>(null)

    val favorites        : StateFlow<Set<String>>     = _favorites.asStateFlow()
    val favoriteChannels : StateFlow<List<Channel>>   = _favoriteChannels.asStateFlow()
    val bouquets         : StateFlow<List<Bouquet>>   = _bouquets.asStateFlow()
    val favToast         : StateFlow<String?>         = _favToast.asStateFlow()

    // ── EPG detail ────────────────────────────────────────────────────────
    private val _epgDetail = MutableStateFlow<EpgDetailTarget?>(null)
    /**
     * Non-null while a programme detail is open; set by openEpgDetail and cleared by
     * closeEpgDetail.
     */
    val epgDetail: StateFlow<EpgDetailTarget?> = _epgDetail.asStateFlow()

    // ── Reminders ────────────────────────────────────────────────────────
    private val _reminders     = MutableStateFlow<List<Reminder>>(emptyList())
    /**
     * The reminder currently shown to the user; while it is non-null the watcher fires no other
     * reminder.
     */
    private val _reminderFired = MutableStateFlow<Reminder?>(null)

    val reminders     : StateFlow<List<Reminder>> = _reminders.asStateFlow()
    val reminderFired : StateFlow<Reminder?>      = _reminderFired.asStateFlow()

    /**
     * Keys of reminders already fired in this ViewModel's lifetime, so a reminder is not shown
     * twice inside its 10-minute window; it is held in memory only.
     */
    private val firedKeys = HashSet<String>()

    // ── Init ──────────────────────────────────────────────────────────────
    init {

        // Category loading starts right away; the selection itself waits for
        // autoSelectInitialCategory.
        loadCategories()

        // Load persisted state
        viewModelScope.launch {
            // These loads run in order in one coroutine, so favourites and bouquets can still be
            // empty for a short time after construction.
            _favorites.value        = app.loadFavorites()
            _favoriteChannels.value = app.loadFavoriteChannels()
            _bouquets.value         = app.loadBouquets()
            _reminders.value        = app.loadReminders()
        }

        // Start reminder watcher
        startReminderWatcher()

        // Background EPG: wait for the UI to settle, load EPG data with a 6-minute limit,
        // then persist it on the IO dispatcher.
        viewModelScope.launch {
            // The 4-second delay lets the first screen compose before the EPG loop starts disk and
            // network work.
            delay(4_000)
            ensureEpgLoaded()
            // The wait is capped at 360 000 ms, which is 6 minutes. A timeout or exception is
            // swallowed; loadEpg stamps the cache itself when a download succeeds.
            runCatching { withTimeoutOrNull(360_000L) { EpgStatusAwaiter(this@HomeViewModel).await() } }
        }

        // Startup screen behavior
        viewModelScope.launch {
            // Only the LAST_CHANNEL startup setting auto-plays; any other value leaves this
            // coroutine at once.
            val startup = app.loadStartupScreen()
            if (startup != StartupScreen.LAST_CHANNEL) return@launch
            // Suspends until categories arrive, so openLiveChannel can resolve the category name;
            // if categories never load, it stays suspended until the ViewModel is cleared.
            _allCats.filter { it.isNotEmpty() }.first() // wait for categories
            // The first item of the LIVE history is taken as the last watched channel.
            val history = app.loadRecentByType("LIVE")
            history.firstOrNull()?.let { item ->
                val extractedId = item.url.substringBefore(".m3u8")
                    .substringAfterLast("/").toIntOrNull()
                // A URL ending in /123.m3u8 gives 123; a URL whose last segment is not numeric
                // gives null and nothing plays.
                if (extractedId != null) {
                    openLiveChannel(extractedId, item.title, item.iconUrl, "", item.categoryId)
                }
            }
        }
    }


    /**
     * Called by the UI after it has scrolled, so the same request is not applied again on
     * recomposition.
     */
    fun consumeScroll() {
        _pendingScrollChannelId.value = null
    }

    fun consumeFocus() {
        _pendingFocusChannelId.value = null
    }

    /**
     * The history listener attached for the current channel; doPlay and playFromHistory remove it
     * before replacing it, so at most one is on the player.
     */
    internal var historyListener: Player.Listener? = null

    /**
     * Backoff by attempt count: three failures in a row wait 3 s, 5 s and 8 s, and every later one
     * waits 10 s until READY resets the count.
     */
    private fun retryDelayMs(): Long = when (retryAttempt) {
        0    -> 3_000L       // 1st retry -> 3s
        1    -> 5_000L       // 2nd retry -> 5s
        2    -> 8_000L       // 3rd retry -> 8s
        else -> 10_000L      // 4th+      -> 10s
    }

    // Treats the stream as failed if it is not ready within watchdogMs
    private fun armWatchdog() {
        // Re-arming replaces the earlier timer, so only the latest buffering episode is timed.
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            delay(watchdogMs)
            val p = _exoPlayer.value ?: return@launch
            // Fails only if the player is still not ready and no error is shown after the wait; a
            // released player (null) ends the check.
            if (p.playbackState != Player.STATE_READY && _playbackError.value == null) onLiveFailed()
        }
    }

    /**
     * Starts one delayed reconnect for the current mini-player URL and shows the reconnecting
     * state instead of an error.
     */
    private fun onLiveFailed() {
        // Unsupported resolution is final; retrying would only hit the same limit.
        if (_playbackError.value == PlaybackError.TOO_HIGH_RES) return
        // A second failure report during the wait is ignored, so backoff steps are not skipped and
        // jobs are not stacked.
        if (reconnectJob?.isActive == true) return
        watchdogJob?.cancel()

        // Clear the error and show the reconnecting state
        _playbackError.value = null
        _reconnecting.value  = true

        // Report that playback has stopped
        WatchPresence.stopped()

        // Stop and clear the player
        _exoPlayer.value?.let { p ->
            p.stop()
            // The player is emptied now, so nothing plays and no further errors arrive during the
            // backoff delay.
            p.clearMediaItems()
        }

        // The delay is taken before the counter grows, so the first failure uses attempt 0 (3
        // seconds).
        val delayMs = retryDelayMs()
        retryAttempt++
        reconnectJob = viewModelScope.launch(Dispatchers.Main) {
            // Being cancelled here, for example by a new channel or READY, ends this attempt
            // without touching the player.
            delay(delayMs)
            // A snapshot taken after the delay: if the user stopped playback meanwhile, the
            // reconnect gives up and clears the flag.
            val miniSnap = _miniPlayer.value ?: run { _reconnecting.value = false; return@launch }
            // May rebuild the player if it was released, and then reattaches errorListener.
            val p = obtainPlayer()
            p.setMediaItem(MediaItem.fromUri(miniSnap.url))
            p.prepare()
            p.playWhenReady = true
            WatchPresence.started(content = miniSnap.name, type = "live")
            // The restarted stream is watched again, so another stall leads to the next backoff
            // step.
            armWatchdog()
        }
    }

    // playChannel: channelList auto-set from current loaded channels list
    fun playChannel(ch: Channel) {
        // Prev/next run over the currently loaded list, or over no list when no category is ready;
        // fullscreen is turned off.
        val me = _channels.value
        doPlay(ch, (me as? ChState.Ready)?.list ?: emptyList(), isFullscreen = false)
    }

    // Passes the channel list explicitly for prev/next; falls back to just this channel
    fun playChannelFullscreen(ch: Channel, list: List<Channel>) {
        // An empty list becomes a one-element list, so prev/next have something to search and
        // simply do nothing.
        doPlay(ch, list.ifEmpty { listOf(ch) }, isFullscreen = true)
    }

    fun prevChannel() {
        val mini = _miniPlayer.value ?: return
        val list = mini.channelList.ifEmpty { return }
        // takeIf { it > 0 } covers both the first channel (index 0) and a channel missing from the
        // list (-1); in both cases nothing plays.
        val idx  = list.indexOfFirst { it.id == mini.channelId }.takeIf { it > 0 } ?: return
        doPlay(list[idx - 1], list, isFullscreen = null)
    }

    fun nextChannel() {
        val mini = _miniPlayer.value ?: return
        val list = mini.channelList.ifEmpty { return }
        // Valid only for indices 0 to size-2; on the last channel of a 3-item list, index 2,
        // nothing happens.
        val idx  = list.indexOfFirst { it.id == mini.channelId }.takeIf { it >= 0 && it < list.size - 1 } ?: return
        doPlay(list[idx + 1], list, isFullscreen = null)
    }

    fun selectChannelInList(ch: Channel) {
        val mini = _miniPlayer.value ?: return
        // Choosing the channel already playing does not restart the stream.
        if (ch.id == mini.channelId) return
        doPlay(ch, mini.channelList, isFullscreen = null)
    }

    /**
     * Builds the player on first use and reuses it afterwards; errorListener is added only here,
     * so it is never attached twice.
     */
    private fun obtainPlayer(): ExoPlayer {
        return _exoPlayer.value ?: run {
            val renderersFactory = liveRenderersFactory(app)
            val p = ExoPlayer
                .Builder(app, renderersFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
                .setTrackSelector(
                    DefaultTrackSelector(app).apply {
                        // Tunneled playback is requested from the track selector; media audio
                        // usage and automatic audio focus are set above.
                        setParameters(buildUponParameters().setTunnelingEnabled(true).build())
                    }
                )
                .build()
            // Published before the listener is added, so collectors of exoPlayer see the instance
            // at once.
            _exoPlayer.value = p
            // Attached once, when the player is created
            p.addListener(errorListener)
            p
        }
    }

    /**
     * The single path for switching channels: it resets the player and the error state, attaches a
     * history listener and publishes MiniPlayerState. A null isFullscreen keeps the current mode.
     */
    private fun doPlay(ch: Channel, channelList: List<Channel>, isFullscreen: Boolean?) {
        val url  = buildLiveUrl(ch.id)
        // Mode comes from the argument, else the current mini-player, else windowed; prevChannel
        // passes null, so fullscreen stays fullscreen.
        val keep = isFullscreen ?: _miniPlayer.value?.isFullscreen ?: false

        // Runs on Main because ExoPlayer must be used from its application thread.
        viewModelScope.launch(Dispatchers.Main) {
            val p = obtainPlayer()

            // ── Clean up previous listener & player ──────────────────────────
            historyListener?.let { p.removeListener(it) }
            // Stopping and clearing before setMediaItem makes sure the previous stream is not
            // still buffering alongside the new one.
            p.stop()
            p.clearMediaItems()

            // ── Set media item ────────────────────────────────────────────────
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true

            // Reset error and reconnect state for the new channel
            _playbackError.value = null
            _reconnecting.value  = false
            // Cancelling the old reconnect and watchdog ensures a retry scheduled for the previous
            // channel cannot replace this one.
            reconnectJob?.cancel()
            watchdogJob?.cancel()
            retryAttempt = 0

            // ── History save listener ─────────────────────────────────────────
            val item = WatchHistoryItem(
                title      = ch.name,
                iconUrl    = ch.iconUrl,
                url        = url,
                type       = "LIVE",
                timestamp  = System.currentTimeMillis(),
                categoryId = _selectedCat.value?.id ?: ""
            )
            // The history item records the category selected at play time, or an empty id when
            // none is selected.
            val listener = HistoryPlayerListener(p, this@HomeViewModel, ch, item)
            p.addListener(listener)
            historyListener = listener

            // ── Update MiniPlayerState ────────────────────────────────────────
            _miniPlayer.value = MiniPlayerState(
                channelId      = ch.id,
                name           = ch.name,
                iconUrl        = ch.iconUrl,
                url            = url,
                epgChannelId   = ch.epgChannelId,
                isFullscreen   = keep,
                channelList    = channelList,
            )
            // Presence is reported when play is requested, not when the stream becomes ready.
            WatchPresence.started(content = ch.name, type = "live")
        }
    }

    // Stream id is the last path segment of the history URL, before ".m3u8"
    private suspend fun recentLiveChannels(): List<Channel> =
        app.loadRecentByType("LIVE").mapNotNull { item ->
            item.url.substringBefore(".m3u8").substringAfterLast("/")
                .toIntOrNull()?.let { id -> Channel(id, item.title, item.iconUrl, false, "") }
        }

    /**
     * History URLs whose last segment is not a number are ignored; the EPG id is unknown here, so
     * an empty one is passed.
     */
    fun navigateToChannel(item: WatchHistoryItem) {
        val streamId = item.url.substringBefore(".m3u8")
            .substringAfterLast("/").toIntOrNull() ?: return
        openLiveChannel(
            streamId     = streamId,
            name         = item.title,
            iconUrl      = item.iconUrl,
            epgChannelId = "",
            categoryId   = item.categoryId
        )
    }

    /**
     * Plays a channel with a prev/next list taken from its category where possible; used by
     * startup resume, history and reminders.
     */
    fun openLiveChannel(
        streamId:    Int,
        name:        String,
        iconUrl:     String,
        epgChannelId: String,
        categoryId:  String
    ) {
        viewModelScope.launch {
            // An unknown category id gives an empty name, so channel prefs are looked up under an
            // empty name.
            val channels = channelsForCategory(categoryId, _allCats.value.find { it.id == categoryId }?.name ?: "")
            val target   = Channel(
                id           = streamId,
                name         = name,
                iconUrl      = iconUrl,
                tvArchive    = false,
                epgChannelId = epgChannelId
            )
            // List fallback: the category's channels, then the loaded channels, then just the
            // target. The null mode keeps the current fullscreen state.
            doPlay(target, channels.ifEmpty { allChannels.value.ifEmpty { listOf(target) } }, null)
        }
    }

    // Selects the channel's category (if known) and requests scroll/focus on the channel
    fun navigateToLiveChannel(streamId: Int, categoryId: String, name: String, iconUrl: String) {
        // An empty or unknown category id skips the category switch, but the scroll and focus
        // requests are still set.
        val cat = categoryId.takeIf { it.isNotEmpty() }
            ?.let { id -> _allCats.value.find { it.id == id } }
        viewModelScope.launch {
            // The category switch comes first, so the UI sees the new list before the pending
            // channel ids.
            if (cat != null) selectCategory(cat)
            _pendingScrollChannelId.value = streamId
            _pendingFocusChannelId.value  = streamId
        }
    }


    /**
     * Always opens fullscreen; a URL without a numeric id gets -1 as the channel id.
     */
    fun playFromHistory(url: String, title: String, iconUrl: String, channelList: List<Channel>) {
        // Stream id is the last path segment before ".m3u8"
        val streamId = url.substringBefore(".m3u8").substringAfterLast("/").toIntOrNull() ?: -1
        // Unlike doPlay, no history listener is attached and error or reconnect state is not
        // reset.
        viewModelScope.launch(Dispatchers.Main) {
            val player = obtainPlayer()
            historyListener?.let { player.removeListener(it) }
            historyListener = null
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
            // An empty channel list is replaced by this one channel, so prev/next have a list to
            // search.
            _miniPlayer.value = MiniPlayerState(
                streamId, title, iconUrl, url,
                isFullscreen = true,
                channelList  = channelList.ifEmpty { listOf(Channel(streamId, title, iconUrl, false, "")) }
            )
            WatchPresence.started(title, "live")
        }
    }

    /**
     * Fully tears down playback; the next play builds a fresh player through obtainPlayer.
     */
    fun stopPlayer() {
        // Presence is reported at once, while the player teardown waits for the Main dispatcher.
        WatchPresence.stopped()
        viewModelScope.launch(Dispatchers.Main) {
            historyListener = null
            watchdogJob?.cancel()
            reconnectJob?.cancel()
            retryAttempt = 0
            _reconnecting.value = false
            _playbackError.value = null
            _exoPlayer.value?.stop()
            _exoPlayer.value?.clearMediaItems()
            // After release the instance cannot be reused, so it is dropped below and the null
            // mini-player hides the player UI.
            _exoPlayer.value?.release()
            _exoPlayer.value = null
            _miniPlayer.value = null
        }
    }

    /**
     * The coroutines in viewModelScope are already cancelled here; the player and EPG store are
     * released directly.
     */
    override fun onCleared() {
        super.onCleared()
        _exoPlayer.value?.stop()
        _exoPlayer.value?.clearMediaItems()
        _exoPlayer.value?.release()
        // A close failure is ignored, so clearing still completes.
        runCatching { epgStore.close() }
    }

    /**
     * A tap on the channel already playing opens fullscreen instead of restarting the stream.
     */
    fun onChannelRowClick(ch: Channel) {
        val current = _miniPlayer.value
        if (current != null && current.channelId == ch.id) {
            enterFullscreen()
        } else {
            playChannel(ch)
        }
    }

    fun enterFullscreen() {
        // Has no effect when nothing is playing, since copy is applied to null.
        _miniPlayer.value = _miniPlayer.value?.copy(isFullscreen = true)
    }

    /**
     * Returning from fullscreen asks the list to focus the channel that was playing.
     */
    fun exitFullscreen() {
        val channelId = _miniPlayer.value?.channelId
        _miniPlayer.value = _miniPlayer.value?.copy(isFullscreen = false)
        if (channelId != null) {
            _pendingFocusChannelId.value = channelId
        }
    }

    /**
     * Example: channel 42 starting at 1000 gives "42_1000"; the key identifies a reminder across
     * the list and firedKeys.
     */
    private fun reminderKey(channelId: Int, start: Long) = "${channelId}_${start}"

    /**
     * Matches on channel id and start time only, the same pair reminderKey combines.
     */
    fun isReminderSet(channelId: Int, start: Long): Boolean =
        _reminders.value.any { it.channelId == channelId && it.startTimestamp == start }

    /**
     * Opens programme details; closeEpgDetail clears them.
     */
    fun openEpgDetail(channel: Channel, program: EpgProgram) { _epgDetail.value = EpgDetailTarget(channel, program) }
    fun closeEpgDetail() { _epgDetail.value = null }

    /**
     * Removes a reminder with the same channel and start time, otherwise adds one; the category id
     * of a new reminder is filled in later in the background.
     */
    fun toggleReminder(channel: Channel, program: EpgProgram) {
        val key      = reminderKey(channel.id, program.startTimestamp)
        val existing = _reminders.value.toMutableList()
        // Matching uses the same key as the watcher, so a toggle finds the reminder no matter its
        // title.
        val idx      = existing.indexOfFirst { reminderKey(it.channelId, it.startTimestamp) == key }
        if (idx >= 0) {
            existing.removeAt(idx)
            // Forgetting the key lets a reminder added again for the same slot fire again.
            firedKeys.remove(key)
            // The list is published at once; persistence follows in a coroutine.
            _reminders.value = existing
            // ── Persist removal ───────────────────────────────────────────
            viewModelScope.launch { app.saveReminders(existing) }
        } else {
            val newReminder = Reminder(
                channelId      = channel.id,
                channelName    = channel.name,
                iconUrl        = channel.iconUrl,
                epgChannelId   = channel.epgChannelId,
                title          = program.title,
                startTimestamp = program.startTimestamp
            )
            existing.add(newReminder)
            _reminders.value = existing
            // ── Patch categoryId in background, then persist ──────────────
            viewModelScope.launch {
                // No known category gives an empty string, and openLiveChannel then falls back to
                // other lists.
                val categoryId = SearchIndex.liveCategoryOf(app, channel.id) ?: ""
                // Maps the current list, not the one captured above, so reminders changed in the
                // meantime are kept; only a reminder still blank for this key is patched.
                val updated = _reminders.value.map { r ->
                    if (reminderKey(r.channelId, r.startTimestamp) == key && r.categoryId.isBlank())
                        r.copy(categoryId = categoryId)
                    else r
                }
                _reminders.value = updated
                app.saveReminders(updated)
            }
        }
    }

    /** العميل يرفض reminder banner بعد أن يراها. */
    fun dismissReminderFired() {
        // Clearing the banner also frees the watcher to fire the next due reminder.
        _reminderFired.value = null
    }

    /** العميل يختار "شاهد الآن" من reminder banner. */
    fun watchReminderFired() {
        // Opens the reminded channel the same way as history, then clears the banner.
        val fired = _reminderFired.value ?: return
        openLiveChannel(
            streamId    = fired.channelId,
            name        = fired.channelName,
            iconUrl     = fired.iconUrl,
            epgChannelId = fired.epgChannelId,
            categoryId  = fired.categoryId
        )
        _reminderFired.value = null
    }

    /** True once the EPG load was started. */
    private var epgStarted = false

    // Scroll positions
    var catsScrollIndex  = 0
    /**
     * Plain fields rather than flows, so the UI can save list positions here without triggering
     * recomposition.
     */
    var catsScrollOffset = 0
    var chScrollIndex    = 0
    var chScrollOffset   = 0
    var chScrollCategoryId: String? = null

    /**
     * Polls every 20 seconds for the lifetime of viewModelScope; the reminder times are compared
     * in epoch seconds.
     */
    private fun startReminderWatcher() {
        viewModelScope.launch {
            while (isActive) {
                // Milliseconds divided by 1000, because reminder start times are in seconds.
                val now = System.currentTimeMillis() / 1000L
                // Only fire one reminder at a time; skip while one is still pending.
                if (_reminderFired.value == null) {
                    // Due means started no more than 600 seconds (10 minutes) ago; among due,
                    // unfired reminders the earliest start wins. A reminder more than 10 minutes
                    // past is not fired by this loop.
                    val due = _reminders.value
                        .filter { it.startTimestamp <= now && now - it.startTimestamp < 600 }
                        .filter { reminderKey(it.channelId, it.startTimestamp) !in firedKeys }
                        .minByOrNull { it.startTimestamp }
                    if (due != null) {
                        // Marked as fired before it is shown, so the next pass cannot select it
                        // again.
                        firedKeys += reminderKey(due.channelId, due.startTimestamp)
                        _reminderFired.value = due
                        // Drop the fired reminder from the list and persist the rest.
                        val remaining = _reminders.value.toMutableList()
                        // Every reminder with this channel and start is removed, including
                        // duplicates.
                        remaining.removeAll {
                            it.channelId == due.channelId &&
                            it.startTimestamp == due.startTimestamp
                        }
                        _reminders.value = remaining
                        app.saveReminders(remaining)
                    }
                }
                // Polling at 20 s means a reminder can appear up to about 20 seconds after its
                // start.
                delay(20_000)
            }
        }
    }

    // Categories

    /** Starts the EPG load on the first call only. */
    fun ensureEpgLoaded() {
        // Guards loadEpg, which loops forever, so repeated calls cannot start parallel download
        // loops.
        if (epgStarted) return
        epgStarted = true
        loadEpg()
    }

    /**
     * Loads provider categories, then applies the saved order and hidden names; on failure or an
     * empty result it shows a localized error instead.
     */
    private fun loadCategories() {
        viewModelScope.launch {
            _catsLoading.value = true
            _catsError.value = null
            // runCatching also catches cancellation here, so a cancelled load would take the
            // failure branch.
            runCatching { getCategories() }
                .onFailure {
                    _catsError.value = app
                        .getString(R.string.live_cats_load_failed)
                    _catsLoading.value = false
                    return@launch
                }
                .onSuccess { raw ->
                    if (raw.isEmpty()) {
                        // An empty provider list is shown as an error message, and _allCats stays
                        // empty.
                        _catsError.value = app
                            .getString(R.string.live_no_categories)
                        _catsLoading.value = false
                        return@onSuccess
                    }
                    // Order and hidden set are stored by category name, so they survive changes to
                    // provider ids.
                    val (savedOrder, hidden) = app.loadLiveCatPrefs()
                    _hiddenCatNames.value = hidden
                    // applyOrder receives the category name as its key.
                    _allCats.value = applyOrder(raw, savedOrder) { cat -> cat.name }
                    _catsLoading.value = false
                }
        }
    }

    // Editing category

    fun toggleEditCats()     { _editingCats.value     = !_editingCats.value }
    /**
     * Plain flips; the screens decide what edit mode shows.
     */
    fun toggleEditChannels() { _editingChannels.value = !_editingChannels.value }

    /**
     * Moves one category and persists the new name order; out-of-range indices are ignored.
     */
    fun moveCat(from: Int, to: Int) {
        val list = _allCats.value.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        // Example: [A, B, C] with from 0 and to 2 removes A to give [B, C], then inserts at 2 to
        // give [B, C, A].
        list.add(to, list.removeAt(from))
        _allCats.value = list
        viewModelScope.launch {
            app.saveLiveCatOrder(list.map { it.name })
        }
    }

    /**
     * Flips one name in the hidden set and persists the whole set.
     */
    fun toggleHideCat(cat: Category) {
        val hidden = _hiddenCatNames.value.toMutableSet()
        if (cat.name in hidden) hidden.remove(cat.name) else hidden.add(cat.name)
        _hiddenCatNames.value = hidden
        viewModelScope.launch {
            app.saveLiveCatHidden(hidden)
        }
    }

    /**
     * Replaces the category order and the hidden set, and persists both.
     */
    fun applyCatEdit(
        newList: List<Category>,
        newHidden: Set<String>,
    ) {
        // Both flows are replaced at once, so the UI never shows the new order with the old hidden
        // set.
        _allCats.value = newList
        _hiddenCatNames.value = newHidden
        viewModelScope.launch {
            app.saveLiveCatOrder(newList.map { it.name })
            app.saveLiveCatHidden(newHidden)
        }
    }

    /**
     * Keeps the constant's id and swaps in the localized name, so id checks against FAVORITES_CAT
     * still match.
     */
    internal fun favoritesCatLocalized(): Category =
        FAVORITES_CAT.copy(
            name = app.getString(R.string.cat_favorites)
        )

    internal fun recentCatLocalized(): Category =
        RECENT_CAT.copy(
            name = app.getString(R.string.cat_recently_watched)
        )


    /**
     * Restores the last category or picks the first visible one, but only when nothing is selected
     * yet.
     */
    fun autoSelectInitialCategory() {
        // Quick exit before launching; checked again after waiting.
        if (_selectedCat.value != null) return
        viewModelScope.launch {
            // Wait until the category list has finished loading.
            if (_catsLoading.value) _catsLoading.filter { !it }.first()
            // A selection made by the user or a navigation during the wait wins over the restore.
            if (_selectedCat.value != null) return@launch
            val saved = app.loadLastLiveCatId()
            // Hidden categories cannot be restored or picked as the fallback.
            val cats  = _allCats.value.filter { it.name !in _hiddenCatNames.value }
            val target = when {
                // Saved favourites are restored only when favourite channels exist, otherwise the
                // first visible category is used.
                saved == FAVORITES_CAT.id -> favoritesCatLocalized().takeIf { _favoriteChannels.value.isNotEmpty() }
                saved == RECENT_CAT.id    -> recentCatLocalized()
                else                      -> cats.find { it.id == saved }
            } ?: cats.firstOrNull() ?: return@launch
            // With no visible categories the coroutine returned above and nothing is selected.
            selectCategory(target)
        }
    }

    /**
     * Points the channel list at a provider, bouquet, favourites or recent category; provider and
     * recent loads run in channelsJob.
     */
    fun selectCategory(cat: Category) {
        // Virtual categories are always reloaded, even when already selected.
        val isVirtual = cat.id == FAVORITES_CAT.id || cat.id == RECENT_CAT.id || isBouquetCat(cat.id)
        // Re-selecting a provider category keeps its loaded list; virtual ones are rebuilt because
        // their content can change in place.
        if (_selectedCat.value?.id == cat.id && !isVirtual) return
        _selectedCat.value = cat
        // The earlier category's load is cancelled, so its list can't replace this one's.
        channelsJob?.cancel()

        // The selection is persisted before the channels load, so a failed load still remembers
        // it.
        viewModelScope.launch {
            app.saveLastLiveCatId(cat.id)
        }

        // Bouquet channels come from memory; a bouquet that no longer exists shows as empty.
        if (isBouquetCat(cat.id)) {
            val bouquet = _bouquets.value.find { bouquetCatId(it.id) == cat.id }
            val raw     = bouquet?.channels ?: emptyList()
            _allChannels.value   = raw
            _hiddenChNames.value = emptySet()
            _channels.value = if (raw.isEmpty())
                ChState.Err(app.getString(R.string.live_bouquet_empty))
            else ChState.Ready(raw)
            refreshEpgForCurrentChannels()
            return
        }

        // Favourites are shown in their stored order with no hidden filter.
        if (cat.id == FAVORITES_CAT.id) {
            val list = _favoriteChannels.value
            _allChannels.value   = list
            _hiddenChNames.value = emptySet()
            _channels.value = if (list.isEmpty())
                ChState.Err(app.getString(R.string.live_no_fav_channels))
            else ChState.Ready(list)
            refreshEpgForCurrentChannels()
            return
        }

        // Recent channels come from watch history, with empty EPG ids and tvArchive off.
        if (cat.id == RECENT_CAT.id) {
            channelsJob = viewModelScope.launch {
                _channels.value = ChState.Loading
                val list = recentLiveChannels()
                _allChannels.value   = list
                _hiddenChNames.value = emptySet()
                _channels.value = if (list.isEmpty())
                    ChState.Err(app.getString(R.string.content_nothing_watched))
                else ChState.Ready(list)
                refreshEpgForCurrentChannels()
            }
            return
        }

        // Provider channels come from the network; any failure other than cancellation becomes an
        // error state.
        channelsJob = viewModelScope.launch {
            _channels.value = ChState.Loading
            runCatching { getChannels(cat.id) }
                .also { ensureActive() } // runCatching also catches the cancellation
                .onSuccess { raw ->
                    if (raw.isEmpty()) {
                        _channels.value = ChState.Err(app.getString(R.string.live_empty_category))
                    } else {
                        // Prefs are looked up by the category's name, as the save paths do.
                        val (order, hidden) = app.loadChannelPrefs(cat.name)
                        _hiddenChNames.value = hidden
                        val ordered  = applyOrder(raw, order) { it.name }
                        _allChannels.value = ordered
                        // _allChannels keeps the hidden ones for the editor, while the display
                        // filters them out.
                        _channels.value = ChState.Ready(applyHidden(ordered, hidden) { it.name })
                        refreshEpgForCurrentChannels()
                    }
                }
                .onFailure {
                    // Reached only for real failures, since cancellation was rethrown by
                    // ensureActive above.
                    _channels.value = ChState.Err(app.getString(R.string.live_channels_load_failed))
                }
        }
    }

    /**
     * Rebuilds _channels from the in-memory lists without any network call; every edit path calls
     * it after writing its list.
     */
    private fun refreshChannelDisplay() {
        val cat = _selectedCat.value ?: return
        _channels.value = when {
            cat.id == FAVORITES_CAT.id ->
                _favoriteChannels.value.let { list ->
                    if (list.isEmpty()) ChState.Err(app.getString(R.string.live_no_fav_channels))
                    else ChState.Ready(list)
                }
            // Bouquets have no hidden set; removed channels are no longer in the list. Recent
            // falls into the last branch, where the hidden set is empty.
            isBouquetCat(cat.id) ->
                _allChannels.value.let { list ->
                    if (list.isEmpty()) ChState.Err(app.getString(R.string.live_bouquet_empty))
                    else ChState.Ready(list)
                }
            else ->
                ChState.Ready(applyHidden(_allChannels.value, _hiddenChNames.value) { it.name })
        }
    }

    /**
     * Null unless the selected category is a bouquet.
     */
    private fun selectedBouquetId(): String? =
        _selectedCat.value?.id?.takeIf { isBouquetCat(it) }?.let { bouquetIdFromCat(it) }


    /**
     * Replaces one bouquet's channels and persists all bouquets; the displayed list is updated by
     * the caller.
     */
    private fun updateBouquetChannels(bqId: String, channels: List<Channel>) {
        val updated = _bouquets.value.map { if (it.id == bqId) it.copy(channels = channels) else it }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
    }

    /**
     * Returns the new random id; a blank name gets the localized default title.
     */
    fun createBouquet(name: String, icon: String): String {
        val id   = UUID.randomUUID().toString()
        val safe = name.trim().ifBlank { app.getString(R.string.bouquet_new_title) }
        val bq = Bouquet(id = id, name = safe, icon = icon)
        val updated = _bouquets.value + bq
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        return id
    }

    fun renameBouquet(id: String, name: String, icon: String) {
        // A blank new name keeps the old one; the icon is always replaced.
        val updated = _bouquets.value.map {
            if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }, icon = icon) else it
        }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        // Refreshes the selected category object, so a title built from it shows the new name.
        if (_selectedCat.value?.id == bouquetCatId(id)) {
            _bouquets.value.firstOrNull { it.id == id }?.let { _selectedCat.value = bouquetCategory(it) }
        }
    }

    fun applyBouquetOrder(ordered: List<Bouquet>) {
        // Only the id sequence is compared, so an unchanged order is not written to storage again.
        if (ordered.map { it.id } == _bouquets.value.map { it.id }) return
        _bouquets.value = ordered
        viewModelScope.launch { app.saveBouquets(ordered) }
    }

    fun deleteBouquet(id: String) {
        val updated = _bouquets.value.filter { it.id != id }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        // When the open bouquet is deleted, the first visible provider category is selected; with
        // none, the selection stays as it was.
        if (_selectedCat.value?.id == bouquetCatId(id)) {
            _allCats.value.firstOrNull { it.name !in _hiddenCatNames.value }?.let { selectCategory(it) }
        }
    }

    /** true, если канал уже есть в букете. */
    fun isChannelInBouquet(bqId: String, ch: Channel) =
        _bouquets.value.firstOrNull { it.id == bqId }?.channels?.any { it.id == ch.id } ?: false

    /** true = канал добавлен, false = удалён (или букет не найден). */
    fun toggleChannelInBouquet(bqId: String, ch: Channel): Boolean {
        // Returns true when the channel was added and false when it was removed or the bouquet is
        // missing; membership is by channel id.
        val bq      = _bouquets.value.firstOrNull { it.id == bqId } ?: return false
        val current = bq.channels.orEmpty()
        val exists  = current.any { it.id == ch.id }
        val newList = if (exists) current.filter { it.id != ch.id } else current + ch
        updateBouquetChannels(bqId, newList)
        // The open bouquet shows the change at once.
        if (_selectedCat.value?.id == bouquetCatId(bqId)) {
            _allChannels.value = newList
            refreshChannelDisplay()
        }
        // Negated because exists described the state before the toggle.
        return !exists
    }

    /**
     * Reorders a bouquet's channels with the same remove-then-insert step as moveCat.
     */
    fun moveBouquetChannel(bqId: String, from: Int, to: Int) {
        val bq   = _bouquets.value.firstOrNull { it.id == bqId } ?: return
        val list = bq.channels.orEmpty().toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        updateBouquetChannels(bqId, list)
        if (_selectedCat.value?.id == bouquetCatId(bqId)) {
            _allChannels.value = list
            refreshChannelDisplay()
        }
    }


    /**
     * Reorders _allChannels and writes the result to whichever store backs the selected category.
     */
    fun moveChannel(from: Int, to: Int) {
        val list = _allChannels.value.toMutableList()
        // Indices refer to _allChannels, which in a provider category still contains hidden
        // channels.
        if (from < 0 || to < 0 || from >= list.size || to >= list.size) return
        val item = list.removeAt(from)
        list.add(to, item)
        _allChannels.value = list
        // Favourites are checked first; a bouquet id is non-null only for bouquet categories.
        val bqId = selectedBouquetId()
        when {
            // Kategoria Ulubione
            _selectedCat.value?.id == FAVORITES_CAT.id -> {
                _favoriteChannels.value = list
                viewModelScope.launch { app.saveFavoriteChannels(list) }
            }
            // Bukiet ręczny
            bqId != null -> updateBouquetChannels(bqId, list)
            // Kategoria dostawcy
            else -> {
                // Provider order is saved as names under the category name.
                val catName = _selectedCat.value?.name ?: return
                viewModelScope.launch {
                    app.saveChannelOrder(catName, list.map { it.name })
                }
            }
        }
        // Refreshes for all three stores.
        refreshChannelDisplay()
    }

    /**
     * The same action means unfavourite in favourites, leave the bouquet in a bouquet, and hide by
     * name in a provider category.
     */
    fun toggleHideChannel(ch: Channel) {
        // Ulubione: ⊗ = usuń z ulubionych
        if (_selectedCat.value?.id == FAVORITES_CAT.id) { toggleFavorite(ch); return }
        // Bukiet ręczny: toggle channel membership
        val bqId = selectedBouquetId()
        if (bqId != null) { toggleChannelInBouquet(bqId, ch); return }
        // Kategoria dostawcy: hide/unhide
        val hidden = _hiddenChNames.value.toMutableSet()
        // Hiding is keyed by name, so every channel sharing a name is hidden together.
        if (hidden.contains(ch.name)) hidden.remove(ch.name) else hidden.add(ch.name)
        _hiddenChNames.value = hidden
        // Without a selected category the hidden set is updated in memory only.
        val catName = _selectedCat.value?.name ?: return
        viewModelScope.launch { app.saveChannelHidden(catName, hidden) }
        refreshChannelDisplay()
    }

    /**
     * Stosuje zmiany wprowadzone w edytorze kanałów naraz.
     * [newList] to pełna lista edytowanych kanałów,
     * [newHidden] to zbiór nazw kanałów oznaczonych jako hidden.
     */
    fun applyChannelEdit(newList: List<Channel>, newHidden: Set<String>) {
        // Ulubione: tryb ⊗, kanały z newHidden są usuwane z ulubionych
        if (_selectedCat.value?.id == FAVORITES_CAT.id) {
            // In favourites, marked channels are removed, and the name set is rebuilt from what
            // remains.
            val remaining = newList.filter { it.name !in newHidden }
            _favoriteChannels.value = remaining
            // Favourites missing from newList are dropped from the name set too.
            _favorites.value = remaining.map { it.name }.toSet()
            _allChannels.value = remaining
            _hiddenChNames.value = emptySet()
            viewModelScope.launch {
                app.saveFavoriteChannels(remaining)
                app.saveFavorites(_favorites.value)
            }
            refreshChannelDisplay()
            return
        }
        // Bukiet ręczny: nowa lista [teraz w], nowy zbiór hidden=[poza]
        val bqId = selectedBouquetId()
        if (bqId != null) {
            // In a bouquet, marked channels leave the bouquet; nothing is kept hidden.
            val channels = newList.filter { it.name !in newHidden }
            _allChannels.value = channels
            _hiddenChNames.value = emptySet()
            updateBouquetChannels(bqId, channels)
            refreshChannelDisplay()
            return
        }
        // Kategoria dostawcy: tryb hide
        _allChannels.value   = newList
        // Provider categories keep every channel and store the hidden names separately.
        _hiddenChNames.value = newHidden
        // Without a selected category the edit stays in memory and is not saved.
        val catName = _selectedCat.value?.name ?: return
        viewModelScope.launch {
            app.saveChannelOrder(catName, newList.map { it.name })
            app.saveChannelHidden(catName, newHidden)
        }
        refreshChannelDisplay()
    }

    // Loads a category's channels (empty on failure) and applies the saved order and hidden set.
    suspend fun channelsForCategory(catId: String, catName: String): List<Channel> {
        // Any load failure yields an empty list, so callers fall back to other lists instead of
        // failing.
        val raw = runCatching { getChannels(catId) }.getOrElse { emptyList() }
        // Applies the same name-keyed order and hidden set that the category view uses.
        val (order, hidden) = app.loadChannelPrefs(catName)
        return applyHidden(applyOrder(raw, order) { it.name }, hidden) { it.name }
    }


    /**
     * Counter that lets only the latest favourite toast clear itself.
     */
    private var favToastId = 0


    /**
     * Cached EPG matching index; it is written from IO threads and read by matchIndex, and set to
     * null after each download.
     */
    @Volatile private var epgMatchIndex: EpgMatcher.Index? = null

    /** Adds or removes the channel from favourites. Shows a toast and refreshes if we are in the favourites category. */
    fun toggleFavorite(ch: Channel) {
        // Favourites are matched by channel name, so channels with the same name share favourite
        // state.
        val favs = _favorites.value.toMutableSet()
        val favChannels = _favoriteChannels.value.toMutableList()
        // Removing drops every favourite channel with this name.
        val added = if (ch.name in favs) {
            favs.remove(ch.name)
            favChannels.removeAll { it.name == ch.name }
            false
        } else {
            favs.add(ch.name)
            // Adding skips a channel whose name is already present.
            if (favChannels.none { it.name == ch.name }) {
                favChannels.add(ch)
            }
            true
        }
        _favorites.value = favs
        _favoriteChannels.value = favChannels
        viewModelScope.launch {
            app.saveFavorites(favs)
            app.saveFavoriteChannels(favChannels)
        }

        // If we are currently inside the favourites category, the list updates immediately
        if (_selectedCat.value?.id == FAVORITES_CAT.id) {
            // Other categories leave their lists alone, since favourites only affect the
            // favourites view.
            refreshChannelDisplay()
        }

        // Toast auto-hide ~1.6s, restartable
        viewModelScope.launch {
            // Two toggles 1 s apart get ids 1 and 2; when the first delay ends, 1 no longer equals
            // 2, so only the second clears the toast.
            val myId = ++favToastId
            _favToast.value = app.getString(if (added) R.string.toast_added_favorites else R.string.toast_removed_favorites)
            delay(1600)
            // Clearing only when the id still matches keeps a newer toast visible for its full 1.6
            // s.
            if (myId == favToastId) _favToast.value = null
        }
    }

    // ── EPG Load (XMLTV from Xtream) ──────────────────────────────
    private fun loadEpg() {
        // Runs for the lifetime of viewModelScope: it serves a fresh cache, downloads when stale,
        // and retries after 2 minutes on failure.
        viewModelScope.launch {
            // When the scope is cancelled, the catch below also sees the CancellationException,
            // but the following delay throws again and ends the loop.
            while (true) {
                try {
                    // Check the cache timestamp: if fresh and data present, skip the download
                    val savedTs   = withContext(Dispatchers.IO) { readSavedEpgTimestamp() }
                    // No saved time gives Long.MAX_VALUE, which always fails the 12-hour check
                    // below.
                    val cacheAgeMs = if (savedTs != null) System.currentTimeMillis() - savedTs else Long.MAX_VALUE
                    // Cache lifetime: 12 hours
                    val cacheValid = cacheAgeMs < 43_200_000L
                    val hasData    = withContext(Dispatchers.IO) { hasEpgData() }

                    if (cacheValid && hasData) {
                        // Fresh cache: mark the EPG ready
                        _epgStatus.value = EpgStatus.Ready
                        // The refresh reads the cache for the channels now listed.
                        refreshEpgForCurrentChannels()
                        // schedule the next refresh after the cache expires
                        delay((43_200_000L - cacheAgeMs).coerceAtLeast(60_000L))
                        continue
                    }

                    // Cache stale or missing: download XMLTV
                    _epgStatus.value = EpgStatus.Downloading
                    // A null result from the stream helper becomes -1 and takes the error path.
                    val inserted = withXmltvStream { stream -> epgStore.replaceFromStream(stream) } ?: -1
                    // Downloaded fresh content → drop the old matching index
                    epgMatchIndex = null
                    // Zero inserted programmes counts as a failure, and the timestamp is not
                    // written.
                    if (inserted > 0) {
                        // The 12-hour cache counts from this download.
                        withContext(Dispatchers.IO) { writeEpgTimestamp() }
                        withContext(Dispatchers.IO) { matchIndex() } // rebuild the matching index
                        _epgStatus.value = EpgStatus.Ready
                        refreshEpgForCurrentChannels()
                        // After a successful download the next check comes 12 hours later, when
                        // the cache has expired.
                        delay(43_200_000L)
                    } else {
                        _epgStatus.value = EpgStatus.Error
                        // The retry waits 2 minutes.
                        delay(2 * 60_000L)
                    }
                } catch (e: Exception) {
                    // Any exception ends this pass with an error state, and the loop tries again 2
                    // minutes later.
                    _epgStatus.value = EpgStatus.Error
                    delay(2 * 60_000L)
                }
            }
        }
    }


    /**
     * Idle before any category is selected; Err carries a localized message shown in place of the
     * list.
     */
    sealed class ChState {
        data object Idle                               : ChState()
        data object Loading                            : ChState()
        data class Ready(val list: List<Channel>)      : ChState()
        data class Err(val msg: String)                : ChState()
    }

    /**
     * Returns the cached index or builds it from the store's channel definitions; if reading them
     * fails, an index built from an empty list is cached until the next download.
     */
    internal fun matchIndex(): EpgMatcher.Index {
        epgMatchIndex?.let { return it }
        val channels = runCatching { epgStore.channelDefsWithPrograms() }.getOrElse { emptyList() }
        return EpgMatcher.buildIndex(channels).also { epgMatchIndex = it }
    }

    /**
     * Matches the current channels to EPG ids, updates lists that were changed by matching, and
     * publishes programmes shifted by the user's offset.
     */
    private fun refreshEpgForCurrentChannels() {
        val channels = _allChannels.value
        // An empty list clears the EPG right away without starting a coroutine.
        if (channels.isEmpty()) {
            _epgData.value = emptyMap()
            return
        }
        viewModelScope.launch {
            // Starts as the list being resolved and becomes the resolved list if matching changed
            // it.
            var working = channels
            // Resolution runs on IO; its result is compared with the input to see whether any
            // channel changed.
            val resolved = withContext(Dispatchers.IO) { RefreshEpgResolveCoroutine(this@HomeViewModel, working)() }
            // The channel list changed while resolving; a newer refresh takes over
            if (_allChannels.value !== channels) return@launch

            // Data-class equality: the lists are written back only when resolving changed content.
            if (resolved != working) {
                working = resolved
                _allChannels.value = working
                // In favourites, the resolved channels also replace the stored favourite list in
                // memory.
                if (_selectedCat.value?.id == FAVORITES_CAT.id) {
                    _favoriteChannels.value = working
                }
                refreshChannelDisplay()
            }

            // Only non-empty, distinct EPG ids are looked up.
            val ids = working.map { it.epgChannelId }.filter(String::isNotEmpty).distinct()
            if (ids.isEmpty()) {
                _epgData.value = emptyMap()
                return@launch
            }
            // Programme lookup and offset read both run on IO.
            val result  = withContext(Dispatchers.IO) { RefreshEpgMapCoroutine(this@HomeViewModel, ids)() }
            // The offset is in minutes; 90 minutes becomes 5400 seconds added to each start and
            // stop.
            val offsetMin = withContext(Dispatchers.IO) { RefreshEpgOffsetCoroutine(this@HomeViewModel)() }
            val offsetSec = offsetMin * 60L

            // A zero offset reuses the map without copying each programme.
            val adjusted = if (offsetSec == 0L) result
                           else result.mapValues { (_, progs) ->
                               progs.map { it.copy(
                                   startTimestamp = it.startTimestamp + offsetSec,
                                   stopTimestamp  = it.stopTimestamp  + offsetSec
                               ) }
                           }
            // The identity check above compared the list object, so a result for an older list
            // never reaches this write.
            _epgData.value = adjusted
        }
    }

    /**
     * The channel and programme shown in the EPG detail view.
     */
    data class EpgDetailTarget(val channel: Channel, val program: EpgProgram)

    /**
     * Idle before the loop starts, Downloading during a fetch, Ready after a valid cache or
     * download, Error until the 2-minute retry.
     */
    sealed class EpgStatus {
        data object Idle        : EpgStatus()
        data object Downloading : EpgStatus()
        data object Ready       : EpgStatus()
        data object Error       : EpgStatus()
    }

    /**
     * Snapshot of what is playing: onLiveFailed reconnects with url, and channelList is the list
     * that prev/next and in-list selection move through.
     */
    data class MiniPlayerState(
        val channelId: Int,
        val name: String,
        val iconUrl: String,
        val url: String,
        val epgChannelId: String = "",
        val isFullscreen: Boolean = false,
        val channelList: List<Channel> = emptyList(),
    )
}
