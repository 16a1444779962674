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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    val app: Application  = app
    /**
     * A blank profile namespace falls back to "default", so the file names built from ns are never
     * left with an empty suffix.
     */
    private val ns              = ActiveProfile.ns.ifBlank { "default" }
    val epgTimestampFile  = File(app.filesDir, "epg_timestamp_$ns.txt")

    // ── EPG in-memory store ───────────────────────────────────────────────
    val epgStore = EpgStore(app, ActiveProfile.ns)

    // Delete the legacy single-file EPG cache (epg_cache_<ns>.bin)
    init { runCatching { File(app.filesDir, "epg_cache_$ns.bin").delete() } }

    // ── Categories ────────────────────────────────────────────────────────
    private val _allCats       = MutableStateFlow<List<Category>>(emptyList())
    private val _hiddenCatNames= MutableStateFlow<Set<String>>(emptySet())
    private val _catsLoading   = MutableStateFlow(true)
    private val _catsError     = MutableStateFlow<String?>(null)

    val allCats        : StateFlow<List<Category>> = _allCats.asStateFlow()
    val hiddenCatNames : StateFlow<Set<String>>    = _hiddenCatNames.asStateFlow()
    val catsLoading    : StateFlow<Boolean>        = _catsLoading.asStateFlow()
    val catsError      : StateFlow<String?>        = _catsError.asStateFlow()

    // ── Selected category ────────────────────────────────────────────────
    private val _selectedCat = MutableStateFlow<Category?>(null)
    val selectedCat: StateFlow<Category?> = _selectedCat.asStateFlow()

    // ── Editing categories mode ──────────────────────────────────────────
    private val _editingCats = MutableStateFlow(false)
    val editingCats: StateFlow<Boolean> = _editingCats.asStateFlow()

    // ── Channels ─────────────────────────────────────────────────────────
    private val _channels       = MutableStateFlow<ChState>(ChState.Idle)
    private val _allChannels    = MutableStateFlow<List<Channel>>(emptyList())
    private val _hiddenChNames  = MutableStateFlow<Set<String>>(emptySet())
    private val _editingChannels = MutableStateFlow(false)

    val channels        : StateFlow<ChState>        = _channels.asStateFlow()
    val allChannels     : StateFlow<List<Channel>>  = _allChannels.asStateFlow()
    val hiddenChNames   : StateFlow<Set<String>>    = _hiddenChNames.asStateFlow()
    val editingChannels : StateFlow<Boolean>        = _editingChannels.asStateFlow()

    // ── Pending channel to scroll to / focus ──────────────────────────────
    private val _pendingScrollChannelId = MutableStateFlow<Int?>(null)
    private val _pendingFocusChannelId  = MutableStateFlow<Int?>(null)
    val pendingScrollChannelId : StateFlow<Int?> = _pendingScrollChannelId.asStateFlow()
    val pendingFocusChannelId  : StateFlow<Int?> = _pendingFocusChannelId.asStateFlow()

    // ── Mini-player / player ──────────────────────────────────────────────
    private val _miniPlayer   = MutableStateFlow<MiniPlayerState?>(null)
    private val _exoPlayer    = MutableStateFlow<ExoPlayer?>(null)
    val miniPlayer : StateFlow<MiniPlayerState?> = _miniPlayer.asStateFlow()
    val exoPlayer  : StateFlow<ExoPlayer?>       = _exoPlayer.asStateFlow()
    private val _playbackError = MutableStateFlow<com.bravebex.livepro.ui.components.PlaybackError?>(null)
    val playbackError : StateFlow<com.bravebex.livepro.ui.components.PlaybackError?> = _playbackError.asStateFlow()
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting : StateFlow<Boolean> = _reconnecting.asStateFlow()
    private var reconnectJob: Job? = null
    private var watchdogJob:  Job? = null
    private var retryAttempt  = 0

    private val watchdogMs = 10_000L
    private val errorListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // A new watchdog is not armed while an error is shown, so buffering after a
                // failure cannot trigger another recovery.
                Player.STATE_BUFFERING -> if (_playbackError.value == null) armWatchdog()
                // Reaching READY ends any stall or reconnect in progress. Resetting retryAttempt
                // makes the next failure start a fresh retry sequence.
                Player.STATE_READY     -> { watchdogJob?.cancel(); reconnectJob?.cancel(); retryAttempt = 0; _reconnecting.value = false }
                // A live stream should not end, so ENDED is handled as a failure.
                Player.STATE_ENDED     -> onLiveFailed()
                else -> {}
            }
        }
        // Proactive: fires when ExoPlayer discovers the resolution from the stream
        override fun onVideoSizeChanged(size: androidx.media3.common.VideoSize) {
            // A height of 0 means the size is not known yet. The null check makes the block act
            // only once per error, and stopping the player keeps it from decoding a stream the
            // device is set to block.
            if (size.height > 0 && _playbackError.value == null &&
                com.bravebex.livepro.device.DeviceCapabilities.shouldBlock4k(size.height)
            ) {
                watchdogJob?.cancel(); reconnectJob?.cancel(); _reconnecting.value = false
                _playbackError.value = com.bravebex.livepro.ui.components.PlaybackError.TOO_HIGH_RES
                _exoPlayer.value?.stop()
                com.bravebex.livepro.network.WatchPresence.stopped()
            }
        }
        // The watchdog is cancelled on every error, because an error already ends the stall it was
        // guarding.
        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            watchdogJob?.cancel()
            // A format-exceeds-capabilities error counts as too high a resolution only on devices
            // without 4K support. Elsewhere it takes the normal failure path.
            if (error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES &&
                !com.bravebex.livepro.device.DeviceCapabilities.supports4k()
            ) {
                reconnectJob?.cancel(); _reconnecting.value = false
                _playbackError.value = com.bravebex.livepro.ui.components.PlaybackError.TOO_HIGH_RES
                com.bravebex.livepro.network.WatchPresence.stopped()
            } else onLiveFailed()
        }
    }

    // ── EPG state ─────────────────────────────────────────────────────────
    private val _epgStatus = MutableStateFlow<EpgStatus>(EpgStatus.Idle)
    val epgStatus: StateFlow<EpgStatus> = _epgStatus.asStateFlow()
    private val _epgData = MutableStateFlow<Map<String, List<EpgProgram>>>(emptyMap())
    val epgData: StateFlow<Map<String, List<EpgProgram>>> = _epgData.asStateFlow()

    // ── Favorites / Bouquets ──────────────────────────────────────────────
    private val _favorites        = MutableStateFlow<Set<String>>(emptySet())
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _bouquets         = MutableStateFlow<List<Bouquet>>(emptyList())
    private val _favToast         = MutableStateFlow<String?>(null)

    val favorites        : StateFlow<Set<String>>     = _favorites.asStateFlow()
    val favoriteChannels : StateFlow<List<Channel>>   = _favoriteChannels.asStateFlow()
    val bouquets         : StateFlow<List<Bouquet>>   = _bouquets.asStateFlow()
    val favToast         : StateFlow<String?>         = _favToast.asStateFlow()

    // ── EPG detail ────────────────────────────────────────────────────────
    private val _epgDetail = MutableStateFlow<EpgDetailTarget?>(null)
    val epgDetail: StateFlow<EpgDetailTarget?> = _epgDetail.asStateFlow()

    // ── Reminders ────────────────────────────────────────────────────────
    private val _reminders     = MutableStateFlow<List<Reminder>>(emptyList())
    private val _reminderFired = MutableStateFlow<Reminder?>(null)

    val reminders     : StateFlow<List<Reminder>> = _reminders.asStateFlow()
    val reminderFired : StateFlow<Reminder?>      = _reminderFired.asStateFlow()

    private val firedKeys = HashSet<String>()

    // ── Init ──────────────────────────────────────────────────────────────
    init {

        loadCategories()

        // Load persisted state
        viewModelScope.launch {
            // These loads run one after another in a single coroutine, so reminders are set last.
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
            // Waits 4 s so the EPG work starts after the first screen is up.
            kotlinx.coroutines.delay(4_000)
            ensureEpgLoaded()
            // The fetch is capped at 360 000 ms, which is 6 minutes. A timeout or exception is
            // swallowed, so persistEpgCache below still runs with whatever data was loaded.
            runCatching { kotlinx.coroutines.withTimeoutOrNull(360_000L) { fetchEpgData() } }
            // Writing the cache is moved off the main thread because it does file IO.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { persistEpgCache() }
        }

        // Startup screen behavior
        viewModelScope.launch {
            val startup = app.loadStartupScreen()
            // Only the LAST_CHANNEL startup mode reopens a channel; any other mode ends this
            // coroutine at once.
            if (startup != com.bravebex.livepro.data.StartupScreen.LAST_CHANNEL) return@launch
            // Suspends until the first non-empty category list arrives. If categories never load,
            // this coroutine waits until the ViewModel is cleared and never restores a channel.
            _allCats.filter { it.isNotEmpty() }.first() // wait for categories
            // The channel id is the last path segment before ".m3u8", so a URL ending in
            // "/12345.m3u8" yields 12345. A URL without a numeric segment there yields null.
            val history = app.loadRecentByType("LIVE")
            history.firstOrNull()?.let { item ->
                val extractedId = item.url.substringBefore(".m3u8")
                    .substringAfterLast("/").toIntOrNull()
                // A history item whose id cannot be parsed is skipped without trying later items.
                if (extractedId != null) {
                    openLiveChannel(extractedId, item.title, item.iconUrl, "", item.categoryId)
                }
            }
        }
    }

}
