package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.data.saveReminders
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram
import com.bravebex.livepro.network.SearchIndex
import com.bravebex.livepro.network.WatchPresence
import com.bravebex.livepro.ui.components.PlaybackError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private var historyListener: Player.Listener? = null
    private var reconnectJob: Job? = null
    private var retryAttempt = 0
    private var watchdogJob: Job? = null

    private val app: Application = application
    private val epgStore: EpgStore

    // ── Fullscreen dialog state ────────────────────────────────────────────────
    private val _miniPlayer = MutableStateFlow<MiniPlayerState?>(null)

    /** Channel whose row should request focus after exiting fullscreen. Null = no pending focus. */
    private val _pendingFocusChannelId = MutableStateFlow<Int?>(null)

    private val _exoPlayer     = MutableStateFlow<ExoPlayer?>(null)
    private val _playbackError = MutableStateFlow<PlaybackError?>(null)
    private val _reconnecting  = MutableStateFlow(false)

    val epgStatus: StateFlow<EpgStatus>

    // Full EPG map
    val epgData: StateFlow<Map<String, List<EpgProgram>>>

    // Favorite keys
    val favorites:  StateFlow<Set<String>>
    val favoriteChannels: StateFlow<List<Channel>>

    // Bouquets — user-created collections
    val bouquets: StateFlow<List<Bouquet>>

    val favToast: StateFlow<String?>

    private val _epgDetail = MutableStateFlow<EpgDetailTarget?>(null)
    val epgDetail: StateFlow<EpgDetailTarget?> = _epgDetail

    private val _reminders = MutableStateFlow<List<Reminder>>(emptyList())
    val reminders: StateFlow<List<Reminder>> = _reminders

    private val _reminderFired = MutableStateFlow<Reminder?>(null)
    val reminderFired: StateFlow<Reminder?> = _reminderFired

    private val firedKeys = HashSet<String>()

    fun playFromHistory(url: String, title: String, iconUrl: String, channelList: List<Channel>) {
        // Stream id is the last path segment before ".m3u8"
        val streamId = url.substringBefore(".m3u8").substringAfterLast("/").toIntOrNull() ?: -1
        viewModelScope.launch(Dispatchers.Main) {
            val player = obtainPlayer()
            // Detach the earlier history listener before reusing the player so it does not react
            // to the new item.
            historyListener?.let { player.removeListener(it) }
            historyListener = null
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
            // An empty channelList falls back to a one-entry list built from this item, so the
            // mini-player always has a channel to show.
            _miniPlayer.value = MiniPlayerState(
                streamId, title, iconUrl, url,
                isFullscreen = true,
                channels     = channelList.ifEmpty { listOf(Channel(streamId, title, iconUrl, false, "")) }
            )
            WatchPresence.started(title, "live")
        }
    }

    fun stopPlayer() {
        // Called outside the coroutine, so presence is cleared right away, before the main-thread
        // teardown runs.
        WatchPresence.stopped()
        viewModelScope.launch(Dispatchers.Main) {
            historyListener = null
            // Cancel the watchdog and reconnect jobs before the player is released so neither acts
            // on it afterwards. Resetting retryAttempt makes the next stream start its retries
            // from zero.
            watchdogJob?.cancel()
            reconnectJob?.cancel()
            retryAttempt = 0
            _reconnecting.value = false
            _playbackError.value = null
            _exoPlayer.value?.stop()
            _exoPlayer.value?.clearMediaItems()
            _exoPlayer.value?.release()
            _exoPlayer.value = null
            _miniPlayer.value = null
        }
    }

    /**
     * The player is released directly rather than through viewModelScope, which is already
     * cancelled by the time onCleared runs.
     */
    override fun onCleared() {
        super.onCleared()
        _exoPlayer.value?.stop()
        _exoPlayer.value?.clearMediaItems()
        _exoPlayer.value?.release()
        // runCatching keeps a failing close from throwing out of onCleared.
        runCatching { epgStore.close() }
    }

    fun onChannelRowClick(ch: Channel) {
        val current = _miniPlayer.value
        // Tapping the channel that is already playing only goes fullscreen and does not restart
        // the stream.
        if (current != null && current.channelId == ch.id) {
            enterFullscreen()
        } else {
            playChannel(ch)
        }
    }

    fun enterFullscreen() {
        // Does nothing when no player is shown, because null stays null.
        _miniPlayer.value = _miniPlayer.value?.copy(isFullscreen = true)
    }

    fun exitFullscreen() {
        val channelId = _miniPlayer.value?.channelId
        _miniPlayer.value = _miniPlayer.value?.copy(isFullscreen = false)
        if (channelId != null) {
            _pendingFocusChannelId.value = channelId
        }
    }

    /**
     * A reminder is identified by channel and start, e.g. channel 42 starting at 900 gives
     * "42_900".
     */
    private fun reminderKey(channelId: Int, start: Long) = "${channelId}_${start}"

    fun isReminderSet(channelId: Int, start: Long): Boolean =
        _reminders.value.any { it.channelId == channelId && it.startTimestamp == start }

    fun openEpgDetail(channel: Channel, program: EpgProgram) { _epgDetail.value = EpgDetailTarget(channel, program) }
    fun closeEpgDetail() { _epgDetail.value = null }

    fun toggleReminder(channel: Channel, program: EpgProgram) {
        val key      = reminderKey(channel.id, program.startTimestamp)
        val existing = _reminders.value.toMutableList()
        val idx      = existing.indexOfFirst { reminderKey(it.channelId, it.startTimestamp) == key }
        if (idx >= 0) {
            existing.removeAt(idx)
            // Forget the fired key so the same programme can fire again if its reminder is added
            // back.
            firedKeys.remove(key)
            _reminders.value = existing
            // ── Persist removal ───────────────────────────────────────────
            viewModelScope.launch { app.saveReminders(existing) }
        } else {
            val newReminder = Reminder(
                channelId      = channel.id,
                channelName    = channel.name,
                iconUrl        = channel.iconUrl,
                epgChannelId   = channel.epgChannelId,
                programTitle   = program.title,
                startTimestamp = program.startTimestamp
            )
            // The reminder is published at once with a blank categoryId, and the category lookup
            // fills it in later.
            existing.add(newReminder)
            _reminders.value = existing
            // ── Patch categoryId in background, then persist ──────────────
            viewModelScope.launch {
                val categoryId = SearchIndex.liveCategoryOf(app, channel.id) ?: ""
                // This reads the current list, not `existing`, so toggles made during the lookup
                // are kept. Only a still-blank categoryId is patched. A null lookup leaves it
                // blank.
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
        _reminderFired.value = null
    }

    /** العميل يختار "شاهد الآن" من reminder banner. */
    fun watchReminderFired() {
        // Does nothing when no reminder has fired.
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
}
