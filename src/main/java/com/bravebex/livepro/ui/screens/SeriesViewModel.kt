/*
 * Backs the series screen: at creation it fetches the server's series categories once, puts the
 * virtual Favorites and Recently watched categories in front, and applies the saved order and
 * hidden set. Edits to categories update the flows at once and are saved in a coroutine
 * afterwards. Choosing a category cancels any running load and fills the series state from the
 * favorites store, the watch history or the server. Favorite toggles show a short toast that a
 * newer toggle can take over.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.FavoriteSeries
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadFavSeries
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.data.loadSerCatPrefs
import com.bravebex.livepro.data.saveSerCatHidden
import com.bravebex.livepro.data.saveSerCatOrder
import com.bravebex.livepro.data.toggleFavSeries
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.getSeriesCategories
import com.bravebex.livepro.network.getSeriesItems
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SeriesViewModel(private val app: Application) : AndroidViewModel(app) {

    private val _allCats          = MutableStateFlow<List<Category>>(emptyList())
    /**
     * Hidden categories are keyed by name, not id, so two categories with the same name are hidden
     * or shown together.
     */
    private val _hiddenCatNames   = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Starts true and is set false once the init load ends, whether it succeeded, came back empty
     * or failed.
     */
    private val _catsLoading      = MutableStateFlow(true)
    private val _catsError        = MutableStateFlow<String?>(null)
    val allCats: StateFlow<List<Category>>        = _allCats.asStateFlow()
    val hiddenCatNames: StateFlow<Set<String>>    = _hiddenCatNames.asStateFlow()
    val catsLoading: StateFlow<Boolean>           = _catsLoading.asStateFlow()
    val catsError: StateFlow<String?>             = _catsError.asStateFlow()

    private val _series      = MutableStateFlow<SeriesState>(SeriesState.Idle)
    private val _selectedCat = MutableStateFlow<Category?>(null)
    val series: StateFlow<SeriesState>       = _series.asStateFlow()
    val selectedCat: StateFlow<Category?>    = _selectedCat.asStateFlow()
    /**
     * The only handle to the running category load, so selectCategory can cancel it before
     * starting another.
     */
    private var loadJob: Job? = null

    private val _editingCats = MutableStateFlow(false)
    val editingCats: StateFlow<Boolean>      = _editingCats.asStateFlow()

    // ── Scroll-state persisida entre navegaciones ─────────────────
    var catsScrollIndex:          Int     = 0
    var catsScrollOffset:         Int     = 0
    var gridScrollCategoryId:     String? = null
    var gridScrollIndex:          Int     = 0
    var gridScrollOffset:         Int     = 0
    var lastClickedSeriesId:      Int?    = null

    /**
     * Err also carries the empty-list messages, not only real failures.
     */
    sealed class SeriesState {
        data object Idle    : SeriesState()
        data object Loading : SeriesState()
        data class Ready(val list: List<SeriesItem>) : SeriesState()
        data class Err(val msg: String) : SeriesState()
    }

    // Cargar categorías al crear el ViewModel
    init {
        viewModelScope.launch {
            runCatching { getSeriesCategories() }
                .onSuccess { raw ->
                    if (raw.isEmpty()) {
                        _catsError.value = app.getString(R.string.cats_error_empty)
                        return@onSuccess
                    }
                    val (savedOrder, savedHidden) = app.loadSerCatPrefs()
                    _hiddenCatNames.value = savedHidden
                    val favCat = Category(FAV_SERIES_ID, app.getString(R.string.cat_favorites))
                    val recentCat = Category(RECENT_SERIES_ID, app.getString(R.string.cat_recently_watched))
                    // The saved order is applied only to the server list, so the two virtual
                    // categories are at the top again on every launch.
                    _allCats.value = listOf(favCat, recentCat) + applyOrder(raw, savedOrder) { it.name }
                }
                .onFailure { _catsError.value = app.getString(R.string.cats_error_load) }
            _catsLoading.value = false
        }
    }

    fun toggleEditCats() { _editingCats.value = !_editingCats.value }

    /**
     * The index is removed first, then reinserted, e.g. [A,B,C] with from 0 and to 2 gives [B,C]
     * and then [B,C,A]. Indices out of range are ignored. The saved names include the virtual
     * categories.
     */
    fun moveCat(from: Int, to: Int) {
        val l = _allCats.value.toMutableList()
        if (from in l.indices && to in l.indices) {
            l.add(to, l.removeAt(from))
            _allCats.value = l
            viewModelScope.launch { app.saveSerCatOrder(l.map { it.name }) }
        }
    }

    fun toggleHideCat(cat: Category) {
        val current = _hiddenCatNames.value.toMutableSet()
        if (cat.name in current) current.remove(cat.name) else current.add(cat.name)
        _hiddenCatNames.value = current
        // The saved set is the same new set that was just published.
        viewModelScope.launch { app.saveSerCatHidden(current) }
    }

    fun applyCatEdit(newList: List<Category>, newHidden: Set<String>) {
        _allCats.value = newList
        _hiddenCatNames.value = newHidden
        // Order and hidden set are saved one after the other in a single coroutine.
        viewModelScope.launch {
            app.saveSerCatOrder(newList.map { it.name })
            app.saveSerCatHidden(newHidden)
        }
    }

    private val _favToast = MutableStateFlow<String?>(null)
    val favToast: StateFlow<String?> = _favToast.asStateFlow()
    /**
     * Counts toggles so that only the latest toast clears the message.
     */
    private var favToastId = 0

    fun toggleFav(s: SeriesItem) {
        viewModelScope.launch {
            val nowFav = app.toggleFavSeries(FavoriteSeries(s.seriesId, s.name, s.cover, s.tmdbId))
            val msg = app.getString(if (nowFav) R.string.toast_added_favorites else R.string.toast_removed_favorites)
            // E.g. toggles at 0 s and 1 s get ids 1 and 2. The first wakes at 1.6 s, sees 2, and
            // leaves the newer text. The second clears it at 2.6 s.
            val myId = ++favToastId
            _favToast.value = msg
            delay(1600)
            if (favToastId == myId) _favToast.value = null
        }
    }

    fun selectCategory(cat: Category) {
        val isVirtual = cat.id == FAV_SERIES_ID || cat.id == RECENT_SERIES_ID
        // Selecting the current server category again does nothing. Virtual categories always
        // reload, since favorites and history can change between visits.
        if (_selectedCat.value?.id == cat.id && !isVirtual) return
        _selectedCat.value  = cat
        // The earlier category's load is cancelled, so its list can't replace this one's.
        loadJob?.cancel()
        loadJob = when (cat.id) {
            FAV_SERIES_ID -> viewModelScope.launch {
                _series.value = SeriesState.Loading
                val favs = app.loadFavSeries()
                val mapped = favs.map { f ->
                    SeriesItem(f.seriesId, f.name, f.cover, "", "", "", "", tmdbId = f.tmdbId)
                }
                _series.value = if (mapped.isEmpty())
                    SeriesState.Err(app.getString(R.string.series_no_favorites))
                else
                    SeriesState.Ready(mapped)
            }
            RECENT_SERIES_ID -> viewModelScope.launch {
                _series.value = SeriesState.Loading
                val recents = app.loadRecentByType("SERIES")
                // History entries whose mediaId does not parse as an Int are dropped. If every
                // entry is dropped, the result is the nothing-watched message.
                val mapped = recents.mapNotNull { w ->
                    w.mediaId.toIntOrNull()?.let { id ->
                        SeriesItem(id, w.title, w.iconUrl, "", "", "", "")
                    }
                }
                _series.value = if (mapped.isEmpty())
                    SeriesState.Err(app.getString(R.string.content_nothing_watched))
                else
                    SeriesState.Ready(mapped)
            }
            else -> viewModelScope.launch {
                _series.value = SeriesState.Loading
                // If the call throws, the error text comes from the app's own string, not from the
                // exception.
                _series.value = runCatching { getSeriesItems(cat.id) }
                    .also { ensureActive() } // runCatching also catches the cancellation
                    .fold(
                        onSuccess = { items ->
                            if (items.isEmpty())
                                SeriesState.Err(app.getString(R.string.series_empty_category))
                            else
                                SeriesState.Ready(items)
                        },
                        onFailure = { SeriesState.Err(app.getString(R.string.series_load_failed)) }
                    )
            }
        }
    }

    private companion object {
        // Ids of the virtual categories shown before the server's ones
        const val FAV_SERIES_ID = "__fav_series__"
        const val RECENT_SERIES_ID = "__recent_series__"
    }
}
