/*
 * Mirrors persisted settings into StateFlows, loading them once in init and, on each change,
 * publishing the new value before saving it from a coroutine. Per-profile account info, the manual
 * EPG refresh and the app update check and download run as viewModelScope coroutines. Each of
 * these publishes its status changes through its own flow. Resets and cache clears run on the IO
 * dispatcher through the shared io helper. They delete files named after the active profile's
 * namespace, using "default" when that namespace is blank.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.EpgStore
import com.bravebex.livepro.data.LiveEventsPrefs
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.StartupScreen
import com.bravebex.livepro.data.loadAccountInfo
import com.bravebex.livepro.data.loadEpgOffsetMin
import com.bravebex.livepro.data.loadLiveEventsPrefs
import com.bravebex.livepro.data.loadSeekStepMs
import com.bravebex.livepro.data.loadStartupScreen
import com.bravebex.livepro.data.resetCategoryAndChannelOrder
import com.bravebex.livepro.data.resetFavorites
import com.bravebex.livepro.data.resetLiveEventsPrefs
import com.bravebex.livepro.data.resetSubtitleStyle
import com.bravebex.livepro.data.resetWatchHistory
import com.bravebex.livepro.data.saveEpgOffsetMin
import com.bravebex.livepro.data.saveLiveEventsPrefs
import com.bravebex.livepro.data.saveSeekStepMs
import com.bravebex.livepro.data.saveStartupScreen
import com.bravebex.livepro.network.AccountInfo
import com.bravebex.livepro.network.ActiveProfile
import com.bravebex.livepro.network.AppUpdate
import com.bravebex.livepro.network.SearchIndex
import com.bravebex.livepro.network.withXmltvStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Data + actions for the Settings screen.
 *
 * Holds the persisted prefs (Live Events, seek step, EPG time-shift, startup
 * screen), per-profile portal account info, the in-app update flow, the manual
 * EPG refresh state and the "Data & storage" resets.
 */
class SettingsViewModel(private val app: Application) : AndroidViewModel(app) {

    // ---- Update flow state -------------------------------------------------
    enum class UpdateStatus { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, FAILED }

    /**
     * One snapshot of the update flow. The release found by a check is kept so that
     * downloadAndInstall can use its apkUrl. Progress is written by the download callback, and
     * error is cleared whenever a new check or download begins.
     */
    data class UpdateUi(
        val status: UpdateStatus = UpdateStatus.IDLE,
        val release: AppUpdate.Release? = null,
        val progress: Float = 0f,
        val error: String? = null
    )

    private val _update = MutableStateFlow(UpdateUi())
    val update: StateFlow<UpdateUi> = _update.asStateFlow()

    // ---- Persisted prefs ---------------------------------------------------
    private val _liveEvents = MutableStateFlow(LiveEventsPrefs())
    /**
     * Ten seconds is shown only until the init load replaces it.
     */
    private val _seekStepMs = MutableStateFlow(10_000L)
    private val _epgOffsetMin = MutableStateFlow(0)
    private val _startup = MutableStateFlow(StartupScreen.DASHBOARD)

    val liveEvents: StateFlow<LiveEventsPrefs> = _liveEvents.asStateFlow()
    val seekStepMs: StateFlow<Long> = _seekStepMs.asStateFlow()
    val epgOffsetMin: StateFlow<Int> = _epgOffsetMin.asStateFlow()
    val startup: StateFlow<StartupScreen> = _startup.asStateFlow()

    /**
     * Loads the four prefs one after another in a single coroutine. Until each load returns,
     * collectors see the defaults declared above.
     */
    init {
        viewModelScope.launch {
            _liveEvents.value = app.loadLiveEventsPrefs()
            _seekStepMs.value = app.loadSeekStepMs()
            _epgOffsetMin.value = app.loadEpgOffsetMin()
            _startup.value = app.loadStartupScreen()
        }
    }

    // ---- Portal account info (keyed by profile username) --------------------
    private val _accountInfo = MutableStateFlow<Map<String, AccountInfo>>(emptyMap())
    val accountInfo: StateFlow<Map<String, AccountInfo>> = _accountInfo.asStateFlow()

    fun loadAccountInfo(profiles: List<Profile>) {
        viewModelScope.launch {
            // Profiles with no stored info are dropped, and the whole map is replaced. Profiles
            // missing from the list therefore lose their entry, and profiles sharing a username
            // collapse to the last one.
            _accountInfo.value = profiles.mapNotNull { p -> app.loadAccountInfo(p.username)?.let { p.username to it } }.toMap()
        }
    }

    // ---- Live Events -------------------------------------------------------
    fun setMasterEvents(enabled: Boolean) = updateEvents { it.copy(enabled = enabled) }
    /**
     * Turning a league on removes it from disabledLeagues and turning it off adds it, so the
     * stored value holds only the opted-out leagues.
     */
    fun setLeagueEnabled(league: String, on: Boolean) = updateEvents {
        val disabled = it.disabledLeagues
        it.copy(disabledLeagues = if (on) disabled - league else disabled + league)
    }
    /**
     * Builds the next prefs from the current value and publishes it at once so the UI reacts
     * immediately. The same snapshot is then saved asynchronously.
     */
    private fun updateEvents(transform: (LiveEventsPrefs) -> LiveEventsPrefs) {
        val next = transform(_liveEvents.value)
        _liveEvents.value = next
        viewModelScope.launch { app.saveLiveEventsPrefs(next) }
    }

    // ---- Seek step / EPG time-shift / startup -------------------------------
    fun setSeekStep(ms: Long) {
        _seekStepMs.value = ms
        viewModelScope.launch { app.saveSeekStepMs(ms) }
    }
    fun setEpgOffset(min: Int) {
        _epgOffsetMin.value = min
        viewModelScope.launch { app.saveEpgOffsetMin(min) }
    }
    fun setStartup(s: StartupScreen) {
        _startup.value = s
        viewModelScope.launch { app.saveStartupScreen(s) }
    }

    // ---- Manual EPG refresh -------------------------------------------------
    enum class EpgRefresh { IDLE, RUNNING, DONE, FAILED }
    private val _epgRefresh = MutableStateFlow(EpgRefresh.IDLE)
    val epgRefresh: StateFlow<EpgRefresh> = _epgRefresh.asStateFlow()

    /**
     * A new refresh is ignored only while the state is RUNNING. DONE, FAILED and IDLE all allow
     * another start.
     */
    fun refreshEpgNow() {
        if (_epgRefresh.value == EpgRefresh.RUNNING) return
        viewModelScope.launch {
            _epgRefresh.value = EpgRefresh.RUNNING
            val ok = withContext(Dispatchers.IO) {
                val store = EpgStore(app, ActiveProfile.ns)
                try {
                    // A null result becomes -1, so a missing stream counts as a failure. So does a
                    // parse that stored zero programmes, and in both cases no timestamp is
                    // written.
                    val n = withXmltvStream { store.replaceFromStream(it) } ?: -1
                    if (n > 0) {
                        // The timestamp file uses the same namespace fallback as clearCaches,
                        // which deletes it.
                        File(app.filesDir, "epg_timestamp_${ActiveProfile.ns.ifBlank { "default" }}.txt")
                            .writeText(System.currentTimeMillis().toString())
                        true
                    } else false
                } catch (_: Exception) {
                    false
                } finally {
                    // Errors from closing the store are swallowed so they cannot replace the
                    // computed result.
                    runCatching { store.close() }
                }
            }
            _epgRefresh.value = if (ok) EpgRefresh.DONE else EpgRefresh.FAILED
            // DONE or FAILED stays visible for 2.8 seconds, then the state returns to IDLE.
            delay(2800)
            _epgRefresh.value = EpgRefresh.IDLE
        }
    }

    // ---- Update check / download / install ---------------------------------
    fun checkForUpdate() {
        // Checks are refused while a check or download is in progress. The previous release stays
        // in the state until the new result arrives.
        if (_update.value.status == UpdateStatus.CHECKING ||
            _update.value.status == UpdateStatus.DOWNLOADING) return
        viewModelScope.launch {
            _update.value = _update.value.copy(status = UpdateStatus.CHECKING, error = null)
            val rel = AppUpdate.fetch()
            _update.value = when {
                // A null release from fetch is treated as a failed check and carries a localized
                // error message.
                rel == null -> _update.value.copy(
                    status = UpdateStatus.FAILED,
                    error = app.getString(R.string.settings_update_check_failed))
                AppUpdate.isUpdateAvailable(rel) -> _update.value.copy(
                    status = UpdateStatus.AVAILABLE, release = rel)
                else -> _update.value.copy(status = UpdateStatus.UP_TO_DATE, release = rel)
            }
        }
    }

    fun downloadAndInstall() {
        // Does nothing until a check has stored a release, and does nothing while a download is
        // already running.
        val rel = _update.value.release ?: return
        if (_update.value.status == UpdateStatus.DOWNLOADING) return
        viewModelScope.launch {
            _update.value = _update.value.copy(status = UpdateStatus.DOWNLOADING,
                progress = 0f, error = null)
            var last = 0f
            val file = AppUpdate.download(app, rel.apkUrl) { p ->
                // Throttle UI updates to ~1% steps to avoid flooding recomposition.
                if (p < 0f || p >= 1f || (p - last) >= 0.01f) {
                    // Negative progress and values of 1 or more are always published. Otherwise,
                    // with last at 0.30, a value of 0.305 is dropped and 0.31 is published and
                    // becomes the new last.
                    last = p
                    _update.value = _update.value.copy(progress = p)
                }
            }
            if (file != null) {
                AppUpdate.install(app, file)
                // Once the file is handed to install, the status returns to AVAILABLE, so the
                // install can be started again from the same release.
                _update.value = _update.value.copy(status = UpdateStatus.AVAILABLE)
            } else {
                _update.value = _update.value.copy(
                    status = UpdateStatus.FAILED,
                    error = app.getString(R.string.settings_download_failed))
            }
        }
    }

    // ---- Data & storage resets ----------------------------------------------
    fun resetOrder() = io {
        app.resetCategoryAndChannelOrder()
    }
    fun resetFavoritesAll() = io { app.resetFavorites() }
    fun resetHistory() = io { app.resetWatchHistory() }
    fun resetSubtitles() = io { app.resetSubtitleStyle() }
    /**
     * Clears the stored prefs first, then emits the defaults so the screen matches what was
     * persisted.
     */
    fun resetEvents() = io {
        app.resetLiveEventsPrefs()
        _liveEvents.value = LiveEventsPrefs()
    }

    /** Drop cached derived data (EPG timestamp sentinel + search db/sentinel)
     *  for the active profile. */
    fun clearCaches() = io {
        // Uses the same blank-to-"default" namespace rule as the EPG refresh, so the names match
        // the files it wrote.
        val ns = ActiveProfile.ns.ifBlank { "default" }
        runCatching { File(app.filesDir, "epg_timestamp_$ns.txt").delete() }
        runCatching { app.deleteDatabase("search_$ns.db") }
        runCatching { File(app.filesDir, "search_ts_$ns.txt").delete() }
        SearchIndex.reset()
    }

    /** Drop the cached "latest added" Movies/Series rails. */
    fun resetLatest() = io {
        val ns = ActiveProfile.ns.ifBlank { "default" }
        val files = listOf(
            // Both the v2 cache files and the legacy v1 names.
            "latest_movies_v2_$ns.json", "latest_series_v2_$ns.json",
            "latest_ts_v2_$ns.txt",
            "latest_movies_$ns.json", "latest_series_$ns.json",
            "latest_ts_$ns.txt")
        // Each delete is wrapped separately, so a missing file or a failed delete does not stop
        // the remaining ones.
        for (f in files) runCatching { File(app.filesDir, f).delete() }
        // Bump the dashboard's reset signal.
        val signal = DashboardViewModel.latestResetSignal
        // Incrementing the shared counter always gives a new value, so observers of the dashboard
        // signal see a change on every reset.
        signal.value = signal.value + 1
    }

    /**
     * Runs the block on the IO dispatcher inside viewModelScope, so the work is cancelled with the
     * view model. The Job is returned as the value of each reset function.
     */
    private fun io(block: suspend () -> Unit): Job = viewModelScope.launch(Dispatchers.IO) { block() }
}
