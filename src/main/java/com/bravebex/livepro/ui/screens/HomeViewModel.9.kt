package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.saveFavoriteChannels
import com.bravebex.livepro.data.saveFavorites
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.withXmltvStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Application = application
    private val epgStore = EpgStore(application)

    private val _selectedCat = MutableStateFlow<Category?>(null)
    private val _epgStatus = MutableStateFlow<EpgStatus>(EpgStatus.Idle)
    private val _favorites = MutableStateFlow<Set<String>>(emptySet())
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _favToast = MutableStateFlow<String?>(null)
    private var favToastId = 0


    @Volatile private var epgMatchIndex: EpgMatcher.Index? = null

    /** Adds or removes the channel from favourites. Shows a toast and refreshes if we are in the favourites category. */
    fun toggleFavorite(ch: Channel) {
        // Copies are required because StateFlow only emits when the new value is not equal to the
        // old one, so mutating the current set or list in place would not notify collectors.
        val favs = _favorites.value.toMutableSet()
        val favChannels = _favoriteChannels.value.toMutableList()
        val added = if (ch.name in favs) {
            favs.remove(ch.name)
            favChannels.removeAll { it.name == ch.name }
            false
        } else {
            favs.add(ch.name)
            // Keeps the list free of duplicate names even if it and the set have drifted apart.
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
            refreshChannelDisplay()
        }

        // Toast auto-hide ~1.6s, restartable
        viewModelScope.launch {
            // Each launch takes a new id, and only the latest one clears the toast, so an earlier
            // timer cannot hide a newer message.
            val myId = ++favToastId
            _favToast.value = app.getString(if (added) R.string.toast_added_favorites else R.string.toast_removed_favorites)
            delay(1600)
            if (myId == favToastId) _favToast.value = null
        }
    }

    // ── EPG Load (XMLTV from Xtream) ──────────────────────────────
    private fun loadEpg() {
        viewModelScope.launch {
            while (true) {
                try {
                    // Check the cache timestamp: if fresh and data present, skip the download
                    val savedTs   = withContext(Dispatchers.IO) { readSavedTimestamp(app) }
                    // A missing timestamp counts as infinitely old, which always forces a
                    // download.
                    val cacheAgeMs = if (savedTs != null) System.currentTimeMillis() - savedTs else Long.MAX_VALUE
                    // Cache lifetime: 12 hours
                    val cacheValid = cacheAgeMs < 43_200_000L
                    val hasData    = withContext(Dispatchers.IO) { hasUsableData(app) }

                    if (cacheValid && hasData) {
                        // Fresh cache: mark the EPG ready
                        _epgStatus.value = EpgStatus.Ready
                        refreshEpgForCurrentChannels()
                        // schedule the next refresh after the cache expires
                        delay((43_200_000L - cacheAgeMs).coerceAtLeast(60_000L))
                        continue
                    }

                    // Cache stale or missing: download XMLTV
                    _epgStatus.value = EpgStatus.Downloading
                    // A null result becomes -1, and zero rows also count as failure.
                    val inserted = withXmltvStream { stream -> epgStore.replaceFromStream(stream) } ?: -1
                    // Downloaded fresh content → drop the old matching index
                    epgMatchIndex = null
                    if (inserted > 0) {
                        withContext(Dispatchers.IO) { buildEpgMatchIndex(app) } // rebuild the matching index
                        _epgStatus.value = EpgStatus.Ready
                        refreshEpgForCurrentChannels()
                        delay(43_200_000L)
                    } else {
                        _epgStatus.value = EpgStatus.Error
                        delay(2 * 60_000L)
                    }
                } catch (e: Exception) {
                    _epgStatus.value = EpgStatus.Error
                    delay(2 * 60_000L)
                }
            }
        }
    }

}
