/*
 * Supplies the dashboard's state as StateFlows: the latest movies and series, watch history,
 * favorites and upcoming sport events. On creation it loads the latest lists through disk cache
 * files named for the active profile and reloads history and favorites. It also watches a shared
 * reset counter that empties and reloads the latest lists. The latest lists are shown from cache
 * first, and the network is asked only when the saved timestamp is six hours old or either list is
 * empty. Sport events load only when a caller runs the suspend refresh.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.bravebex.livepro.data.FavoriteMovie
import com.bravebex.livepro.data.FavoriteSeries
import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.data.loadFavMovies
import com.bravebex.livepro.data.loadFavSeries
import com.bravebex.livepro.data.loadLiveEventsPrefs
import com.bravebex.livepro.data.loadWatchHistory
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.SportEvent
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.network.getUpcomingEvents
import com.bravebex.livepro.network.getLatestSeries
import com.bravebex.livepro.network.getLatestVod
import com.bravebex.livepro.network.getSeriesCategories
import com.bravebex.livepro.network.getVodCategories
import com.bravebex.livepro.network.isAdultCategoryName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class DashboardViewModel(private val app: Application) : AndroidViewModel(app) {

    private val _sportEvents    = MutableStateFlow<List<SportEvent>>(emptyList())
    val sportEvents: StateFlow<List<SportEvent>> = _sportEvents.asStateFlow()

    private val _watchHistory   = MutableStateFlow<List<WatchHistoryItem>>(emptyList())
    val watchHistory: StateFlow<List<WatchHistoryItem>> = _watchHistory.asStateFlow()

    private val _sportsLoading  = MutableStateFlow(true)
    val sportsLoading: StateFlow<Boolean> = _sportsLoading.asStateFlow()

    private val _eventsEnabled  = MutableStateFlow(true)
    val eventsEnabled: StateFlow<Boolean> = _eventsEnabled.asStateFlow()

    private val _favMovies      = MutableStateFlow<List<FavoriteMovie>>(emptyList())
    val favMovies: StateFlow<List<FavoriteMovie>> = _favMovies.asStateFlow()

    private val _favSeries      = MutableStateFlow<List<FavoriteSeries>>(emptyList())
    val favSeries: StateFlow<List<FavoriteSeries>> = _favSeries.asStateFlow()

    private val _latestMovies   = MutableStateFlow<List<VodStream>>(emptyList())
    val latestMovies: StateFlow<List<VodStream>> = _latestMovies.asStateFlow()

    private val _latestSeries   = MutableStateFlow<List<SeriesItem>>(emptyList())
    val latestSeries: StateFlow<List<SeriesItem>> = _latestSeries.asStateFlow()

    // Reset signal shared by all instances; each new value triggers a reload of the latest items
    companion object {
        // A StateFlow ignores a write of its current value, so a reset only fires when the number
        // actually changes, for example from 0 to 1.
        val latestResetSignal = MutableStateFlow(0)
    }

    private val gson = Gson()
    /**
     * A blank profile namespace falls back to "default", giving each profile its own cache files;
     * the namespace is read once, when the instance is built.
     */
    private val ns: String = ActiveProfile.ns.ifBlank { "default" }
    private val latestMoviesFile   = File(app.filesDir, "latest_movies_v2_$ns.json")
    private val latestSeriesFile   = File(app.filesDir, "latest_series_v2_$ns.json")
    private val latestTsFile       = File(app.filesDir, "latest_ts_v2_$ns.txt")
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private val latestFreshMs      = 6 * 60 * 60 * 1000L

    init {
        loadLatest()
        refreshHistory()
        // Skip the current value and reload on every later reset signal
        viewModelScope.launch {
            latestResetSignal.drop(1).collect {
                reloadLatestAfterReset()
            }
        }
    }

    /**
     * Returns null for a missing file and for any read or parse failure, so a corrupt cache acts
     * like no cache at all.
     */
    private fun <T> readCache(file: File, type: Class<T>): T? = runCatching {
        if (file.exists()) gson.fromJson(file.readText(), type) else null
    }.getOrNull()

    /**
     * Write failures are swallowed; the next load simply finds the older file, or no file.
     */
    private fun writeCache(file: File, data: Any) {
        runCatching { file.writeText(gson.toJson(data)) }
    }

    // Resets in-memory state and reloads from (or writes to) cache/network
    private fun reloadLatestAfterReset() {
        // Emptying first means nothing from before the reset is shown if the cache files are gone;
        // a fresh cache still refills both lists without a network call.
        _latestMovies.value = emptyList()
        _latestSeries.value = emptyList()
        loadLatest()
    }

    private fun loadLatest() {
        viewModelScope.launch(Dispatchers.IO) {
            // 1. Show cached data immediately
            readCache(latestMoviesFile, Array<VodStream>::class.java)?.let { _latestMovies.value = it.toList() }
            readCache(latestSeriesFile, Array<SeriesItem>::class.java)?.let { _latestSeries.value = it.toList() }

            // 2. Skip API if cache is still fresh and we have data
            val ts = latestTsFile.takeIf { it.exists() }?.readText()?.toLongOrNull()
            if (ts != null
                && System.currentTimeMillis() - ts < latestFreshMs
                && _latestMovies.value.isNotEmpty()
                && _latestSeries.value.isNotEmpty()) return@launch

            // 3. Cache is stale or empty — fetch from API after a short delay
            delay(2_000)
            // Collect adult category IDs for movies and series
            val adultVodCats    = runCatching { getVodCategories()    }.getOrDefault(emptyList()).filter { isAdultCategoryName(it.name) }.map { it.id }.toSet()
            val adultSeriesCats = runCatching { getSeriesCategories() }.getOrDefault(emptyList()).filter { isAdultCategoryName(it.name) }.map { it.id }.toSet()
            // Asks for 15 items; an empty result leaves the current list and its cache file as
            // they were.
            val movies = getLatestVod(15, adultVodCats)
            if (movies.isNotEmpty()) { _latestMovies.value = movies; writeCache(latestMoviesFile, movies) }
            val series = getLatestSeries(15, adultSeriesCats)
            if (series.isNotEmpty()) { _latestSeries.value = series; writeCache(latestSeriesFile, series) }
            // The timestamp is renewed when either list arrived, but an empty series list still
            // fails the freshness check next time, so a fetch is tried again.
            if (movies.isNotEmpty() || series.isNotEmpty()) runCatching { latestTsFile.writeText(System.currentTimeMillis().toString()) }
        }
    }

    fun refreshHistory() {
        // Three separate coroutines, so each list is replaced as soon as its own load ends, in no
        // fixed order.
        viewModelScope.launch { _watchHistory.value = app.loadWatchHistory() }
        viewModelScope.launch { _favMovies.value = app.loadFavMovies() }
        viewModelScope.launch { _favSeries.value = app.loadFavSeries() }
    }

    suspend fun refreshSports() {
        val prefs = app.loadLiveEventsPrefs()
        _eventsEnabled.value = prefs.enabled
        // With events turned off, the list is cleared and the loading flag dropped, so no spinner
        // is left showing.
        if (!prefs.enabled) {
            _sportEvents.value = emptyList()
            _sportsLoading.value = false
            return
        }
        // The loading flag is raised only when nothing is shown yet, so a later refresh keeps the
        // old events visible until the new list replaces them.
        if (_sportEvents.value.isEmpty()) _sportsLoading.value = true
        _sportEvents.value = getUpcomingEvents(prefs.disabledLeagues)
        _sportsLoading.value = false
    }
}
