package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.player.liveRenderersFactory
import com.bravebex.livepro.ui.components.PlaybackError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val app = app

    // ── Live categories ───────────────────────────────────────────────────────
    private val _allCats     = MutableStateFlow<List<Category>>(emptyList())
    val allCats: StateFlow<List<Category>> = _allCats

    val hiddenCatNames: StateFlow<Set<String>>

    val catsLoading: StateFlow<Boolean>
    val catsError: StateFlow<String?>

    private val _selectedCat = MutableStateFlow<Category?>(null)
    val selectedCat: StateFlow<Category?> = _selectedCat

    val editingCats    : StateFlow<Boolean>
    val editingChannels: StateFlow<Boolean>

    // ── Live channels ─────────────────────────────────────────────────────────
    private val _channels  = MutableStateFlow<ChState>(ChState.Loading)
    val channels: StateFlow<ChState> = _channels

    val allChannels: StateFlow<List<Channel>>

    val hiddenChNames: StateFlow<Set<String>>

    private val _pendingScrollChannelId  = MutableStateFlow<Int?>(null)
    private val _pendingFocusChannelId   = MutableStateFlow<Int?>(null)
    val pendingScrollChannelId: StateFlow<Int?> = _pendingScrollChannelId
    val pendingFocusChannelId : StateFlow<Int?> = _pendingFocusChannelId

    /**
     * The UI clears the request after scrolling, so the same id can be requested again later.
     */
    fun consumeScroll() {
        _pendingScrollChannelId.value = null
    }

    fun consumeFocus() {
        _pendingFocusChannelId.value = null
    }

    // ── Player ────────────────────────────────────────────────────────────────
    private val _miniPlayer = MutableStateFlow<MiniPlayerState?>(null)
    private val _exoPlayer  = MutableStateFlow<ExoPlayer?>(null)

    val miniPlayer: StateFlow<MiniPlayerState?> = _miniPlayer
    val exoPlayer : StateFlow<ExoPlayer?>       = _exoPlayer

    private var historyListener: Player.Listener? = null

    // ── Auto-reconnect ────────────────────────────────────────────────────────
    // A failed or stalled live stream is stopped and retried after a growing
    // delay (3s, 5s, 8s, then 10s).
    private val _playbackError = MutableStateFlow<PlaybackError?>(null)
    val playbackError: StateFlow<PlaybackError?> = _playbackError

    // True while a reconnect is in progress
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting

    private var retryAttempt = 0
    private var reconnectJob: Job? = null
    private var watchdogJob: Job? = null
    private val watchdogMs: Long

    private val errorListener: Player.Listener

    private fun retryDelayMs(): Long = when (retryAttempt) {
        0    -> 3_000L       // 1st retry -> 3s
        1    -> 5_000L       // 2nd retry -> 5s
        2    -> 8_000L       // 3rd retry -> 8s
        else -> 10_000L      // 4th+      -> 10s
    }

    // Treats the stream as failed if it is not ready within watchdogMs
    private fun armWatchdog() {
        // Cancelling first keeps at most one watchdog running per stream.
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            delay(watchdogMs)
            val p = _exoPlayer.value ?: return@launch
            // Fires only if no error is already shown, so it does not override an error the
            // listener has reported.
            if (p.playbackState != Player.STATE_READY && _playbackError.value == null) onLiveFailed()
        }
    }

    private fun onLiveFailed() {
        // A too-high-resolution error is final, so it is never retried and stays visible.
        if (_playbackError.value == PlaybackError.TOO_HIGH_RES) return
        // Only one reconnect may be pending; failures reported while it waits are ignored.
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
            p.clearMediaItems()
        }

        // The delay is read before the increment, so attempts 0, 1, 2, 3+ wait 3s, 5s, 8s and 10s.
        // The counter is reset only when doPlay starts a channel.
        val delayMs = retryDelayMs()
        retryAttempt++
        reconnectJob = viewModelScope.launch(Dispatchers.Main) {
            delay(delayMs)
            // If the mini player was closed during the wait, the reconnect is abandoned and the
            // reconnecting flag cleared.
            val miniSnap = _miniPlayer.value ?: run { _reconnecting.value = false; return@launch }
            val p = obtainPlayer()
            p.setMediaItem(MediaItem.fromUri(miniSnap.url))
            p.prepare()
            p.playWhenReady = true
            WatchPresence.started(content = miniSnap.channelName, type = "live")
            // The retried stream gets its own watchdog, so a stream that stays unready chains into
            // the next, longer retry.
            armWatchdog()
        }
    }

    // playChannel: channelList auto-set from current loaded channels list
    fun playChannel(ch: Channel) {
        val me = _channels.value
        // While channels are not Ready the list is empty, so prev/next have nothing to step
        // through.
        doPlay(ch, (me as? ChState.Ready)?.list ?: emptyList(), isFullscreen = false)
    }

    // Passes the channel list explicitly for prev/next; falls back to just this channel
    fun playChannelFullscreen(ch: Channel, list: List<Channel>) {
        doPlay(ch, list.ifEmpty { listOf(ch) }, isFullscreen = true)
    }

    fun prevChannel() {
        val mini = _miniPlayer.value ?: return
        val list = mini.channelList.ifEmpty { return }
        // A channel that is missing from the list (-1) or first (0) has no previous, so nothing
        // happens.
        val idx  = list.indexOfFirst { it.id == mini.channelId }.takeIf { it > 0 } ?: return
        doPlay(list[idx - 1], list, isFullscreen = null)
    }

    fun nextChannel() {
        val mini = _miniPlayer.value ?: return
        val list = mini.channelList.ifEmpty { return }
        // A channel that is missing or last has no next, so nothing happens.
        val idx  = list.indexOfFirst { it.id == mini.channelId }.takeIf { it >= 0 && it < list.size - 1 } ?: return
        doPlay(list[idx + 1], list, isFullscreen = null)
    }

    fun selectChannelInList(ch: Channel) {
        val mini = _miniPlayer.value ?: return
        // Picking the channel already playing does not restart the stream.
        if (ch.id == mini.channelId) return
        doPlay(ch, mini.channelList, isFullscreen = null)
    }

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
                        setParameters(buildUponParameters().setTunnelingEnabled(true).build())
                    }
                )
                .build()
            // Published before the listener is added so later calls reuse this instance instead of
            // building another.
            _exoPlayer.value = p
            // Attached once, when the player is created
            p.addListener(errorListener)
            p
        }
    }

    private fun doPlay(ch: Channel, channelList: List<Channel>, isFullscreen: Boolean?) {
        val url  = buildLiveUrl(ch.id)
        // An explicit fullscreen flag wins. Null keeps the current mini-player mode, and with no
        // mini player the mode is non-fullscreen.
        val keep = isFullscreen ?: _miniPlayer.value?.isFullscreen ?: false

        viewModelScope.launch(Dispatchers.Main) {
            val p = obtainPlayer()

            // ── Clean up previous listener & player ──────────────────────────
            historyListener?.let { p.removeListener(it) }
            p.stop()
            p.clearMediaItems()

            // ── Set media item ────────────────────────────────────────────────
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true

            // Reset error and reconnect state for the new channel
            _playbackError.value = null
            _reconnecting.value  = false
            // Cancelling the pending reconnect stops it from replacing this channel with the old
            // mini-player URL when its delay ends.
            reconnectJob?.cancel()
            watchdogJob?.cancel()
            retryAttempt = 0

            // ── History save listener ─────────────────────────────────────────
            val item = WatchHistoryItem(
                title      = ch.name,
                iconUrl    = ch.iconUrl,
                url        = url,
                type       = "LIVE",
                watchedAt  = System.currentTimeMillis(),
                categoryId = _selectedCat.value?.id ?: ""
            )
            val listener = PlayHistoryListener(p, this@HomeViewModel, ch, item)
            p.addListener(listener)
            historyListener = listener

            // ── Update MiniPlayerState ────────────────────────────────────────
            _miniPlayer.value = MiniPlayerState(
                channelId      = ch.id,
                channelName    = ch.name,
                channelIconUrl = ch.iconUrl,
                url            = url,
                epgChannelId   = ch.epgChannelId,
                isFullscreen   = keep,
                channelList    = channelList,
            )
            WatchPresence.started(content = ch.name, type = "live")
        }
    }

    // Stream id is the last path segment of the history URL, before ".m3u8"
    private suspend fun recentLiveChannels(): List<Channel> =
        app.loadRecentByType("LIVE").mapNotNull { item ->
            item.url.substringBefore(".m3u8").substringAfterLast("/")
                .toIntOrNull()?.let { id -> Channel(id, item.title, item.iconUrl, false, "") }
        }

    fun navigateToChannel(item: WatchHistoryItem) {
        // A URL ending in "/1234.m3u8" gives 1234. A non-numeric segment makes this a no-op.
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

    fun openLiveChannel(
        streamId:    Int,
        name:        String,
        iconUrl:     String,
        epgChannelId: String,
        categoryId:  String
    ) {
        viewModelScope.launch {
            val channels = getCachedLiveChannels(categoryId)
            val target   = Channel(
                id           = streamId,
                name         = name,
                iconUrl      = iconUrl,
                epgChannelId = epgChannelId
            )
            // The category's channels are preferred, then all channels, then just the target, so
            // the list is never empty.
            doPlay(target, channels.ifEmpty { allChannels.value.ifEmpty { listOf(target) } }, null)
        }
    }

    // Selects the channel's category (if known) and requests scroll/focus on the channel
    fun navigateToLiveChannel(streamId: Int, categoryId: String, name: String, iconUrl: String) {
        // An empty or unknown category leaves the selection unchanged, but scroll and focus are
        // still requested.
        val cat = categoryId.takeIf { it.isNotEmpty() }
            ?.let { id -> _allCats.value.find { it.id == id } }
        viewModelScope.launch {
            if (cat != null) selectCatInternal(cat)
            _pendingScrollChannelId.value = streamId
            _pendingFocusChannelId.value  = streamId
        }
    }

}
