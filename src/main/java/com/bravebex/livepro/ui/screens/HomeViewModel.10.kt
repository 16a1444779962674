package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.EpgProgram
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val epgStore = EpgStore(application.applicationContext)

    // ── Loading state ─────────────────────────────────────────────────────────

    sealed class ChState {
        data object Idle                               : ChState()
        data object Loading                            : ChState()
        data class Ready(val list: List<Channel>)      : ChState()
        data class Err(val msg: String)                : ChState()
    }

    private val _selectedCat  = MutableStateFlow<Category?>(null)

    private val _allChannels  = MutableStateFlow<List<Channel>>(emptyList())
    private val _epgData      = MutableStateFlow<Map<String, List<EpgProgram>>>(emptyMap())
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())

    // Built lazily from the stored EPG channel definitions and cached
    @Volatile private var epgMatchIndex: EpgMatcher.Index? = null

    private fun matchIndex(): EpgMatcher.Index {
        epgMatchIndex?.let { return it }
        // A failed store read yields an index built from no channels, which is cached and reused
        // like any other.
        val channels = runCatching { epgStore.channelDefsWithPrograms() }.getOrElse { emptyList() }
        return EpgMatcher.buildIndex(channels).also { epgMatchIndex = it }
    }

    private fun refreshEpgForCurrentChannels() {
        val channels = _allChannels.value
        // An empty list clears the guide at once, with no background work.
        if (channels.isEmpty()) {
            _epgData.value = emptyMap()
            return
        }
        viewModelScope.launch {
            var working = channels
            val resolved = withContext(Dispatchers.IO) { resolveChannels(working) }
            // The channel list changed while resolving; a newer refresh takes over
            if (_allChannels.value !== channels) return@launch

            // Structural comparison: the lists are republished only when resolving changed some
            // channel's content, not merely when it returned a new list.
            if (resolved != working) {
                working = resolved
                _allChannels.value = working
                // Favourites mirror the resolved list only while that category is selected.
                if (_selectedCat.value?.id == FAVORITES_CAT.id) {
                    _favoriteChannels.value = working
                }
                refreshChannelDisplay()
            }

            // Channels without an EPG id are skipped, and a repeated id is looked up once.
            val ids = working.map { it.epgChannelId }.filter(String::isNotEmpty).distinct()
            if (ids.isEmpty()) {
                _epgData.value = emptyMap()
                return@launch
            }
            val result  = withContext(Dispatchers.IO) { buildEpgMap(ids) }
            val offsetMin = withContext(Dispatchers.IO) { fetchOffsetSec() }
            // The fetched offset is multiplied by 60 here, so 90 becomes 5400 seconds, which is
            // added to both start and stop of every program.
            val offsetSec = offsetMin * 60L

            // A zero offset reuses the built map as is, without copying any program.
            val adjusted = if (offsetSec == 0L) result
                           else result.mapValues { (_, progs) ->
                               progs.map { it.copy(
                                   startTimestamp = it.startTimestamp + offsetSec,
                                   stopTimestamp  = it.stopTimestamp  + offsetSec
                               ) }
                           }
            _epgData.value = adjusted
        }
    }

    data class EpgDetailTarget(val channel: Channel, val program: EpgProgram)

    sealed class EpgStatus {
        data object Idle        : EpgStatus()
        data object Downloading : EpgStatus()
        data object Ready       : EpgStatus()
        data object Error       : EpgStatus()
    }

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
