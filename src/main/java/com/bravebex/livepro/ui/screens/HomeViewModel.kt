package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram
import com.bravebex.livepro.ui.components.PlaybackError
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends AndroidViewModel so the view model holds the Application rather than an Activity, which
 * lets it outlive configuration changes.
 */
class HomeViewModel(internal val app: Application) : AndroidViewModel(app)
{
    private var catsScrollIndex: Int = 0
    private var catsScrollOffset: Int = 0
    /**
     * The saved channel-list index and offset below are kept together with this category id; null
     * means no category is recorded.
     */
    private var chScrollCategoryId: String? = null
    private var chScrollIndex: Int = 0
    private var chScrollOffset: Int = 0

    /** Index de correspondance des programmes EPG. */
    @Volatile
    private var epgMatchIndex: EpgMatcher.Index? = null
    private var epgStarted: Boolean = false
    private var favToastId: Int = 0
    /**
     * The listener instance is kept because Player.removeListener only detaches the same object
     * that was added; a fresh lambda would not match.
     */
    internal var historyListener: Player.Listener? = null
    private var reconnectJob: Job? = null
    private var retryAttempt: Int = 0
    private var watchdogJob: Job? = null

    private val ns: String

    internal val epgTimestampFile: File

    internal val epgStore: EpgStore

    /**
     * Underscored flows are the writable side; internal ones can also be written from elsewhere in
     * this module, while the unprefixed StateFlow is the read-only view of the same state.
     */
    internal val _allCats: MutableStateFlow<List<Category>>
    private val _hiddenCatNames: MutableStateFlow<Set<String>>
    private val _catsLoading: MutableStateFlow<Boolean>
    private val _catsError: MutableStateFlow<String?>
    private val allCats: StateFlow<List<Category>>
    private val hiddenCatNames: StateFlow<Set<String>>
    private val catsLoading: StateFlow<Boolean>
    private val catsError: StateFlow<String?>
    internal val _selectedCat: MutableStateFlow<Category?>
    private val selectedCat: StateFlow<Category?>
    private val _editingCats: MutableStateFlow<Boolean>
    private val _editingChannels: MutableStateFlow<Boolean>
    private val editingCats: StateFlow<Boolean>
    private val editingChannels: StateFlow<Boolean>
    internal val _channels: MutableStateFlow<ChState>
    private val _allChannels: MutableStateFlow<List<Channel>>
    private val _hiddenChNames: MutableStateFlow<Set<String>>
    private val channels: StateFlow<ChState>
    private val allChannels: StateFlow<List<Channel>>
    private val hiddenChNames: StateFlow<Set<String>>
    internal val _pendingScrollChannelId: MutableStateFlow<Int?>
    internal val _pendingFocusChannelId: MutableStateFlow<Int?>
    private val pendingScrollChannelId: StateFlow<Int?>
    private val pendingFocusChannelId: StateFlow<Int?>
    internal val _miniPlayer: MutableStateFlow<MiniPlayerState?>
    // Player reference exposed to the UI.
    internal val _exoPlayer: MutableStateFlow<ExoPlayer?>
    private val miniPlayer: StateFlow<MiniPlayerState?>
    private val exoPlayer: StateFlow<ExoPlayer?>
    private val _playbackError: MutableStateFlow<PlaybackError?>

    /** Non-null when a channel playback error has occurred; null = nominal. */
    private val playbackError: StateFlow<PlaybackError?>
    private val _reconnecting: MutableStateFlow<Boolean>
    private val reconnecting: StateFlow<Boolean>
    private val watchdogMs: Long
    /**
     * Held as a field for the same reason as historyListener: removing it from a player needs this
     * exact instance.
     */
    private val errorListener: Player.Listener
    internal val _epgStatus: MutableStateFlow<EpgStatus>
    private val _epgData: MutableStateFlow<Map<String, List<EpgProgram>>>
    private val epgStatus: StateFlow<EpgStatus>
    private val epgData: StateFlow<Map<String, List<EpgProgram>>>
    private val _favorites: MutableStateFlow<Set<String>>
    private val _favoriteChannels: MutableStateFlow<List<Channel>>
    private val favorites: StateFlow<Set<String>>
    private val favoriteChannels: StateFlow<List<Channel>>
    private val _bouquets: MutableStateFlow<List<Bouquet>>
    private val bouquets: StateFlow<List<Bouquet>>
    private val _favToast: MutableStateFlow<String?>
    private val favToast: StateFlow<String?>
    private val _epgDetail: MutableStateFlow<EpgDetailTarget?>
    private val epgDetail: StateFlow<EpgDetailTarget?>
    private val _reminders: MutableStateFlow<List<Reminder>>
    private val reminders: StateFlow<List<Reminder>>
    private val _reminderFired: MutableStateFlow<Reminder?>
    private val reminderFired: StateFlow<Reminder?>
    private val firedKeys: HashSet<String>
}
