/*
 * Holds the state for a movie browsing screen as StateFlows the UI collects. On creation it
 * fetches the VOD categories once, applies the saved order and hidden set, and puts two built-in
 * entries, favorites and recently watched, at the front. Selecting a category cancels any earlier
 * load and starts one coroutine that moves the shared movies state to Loading and then to Ready or
 * Err. Category edits and favorite toggles update their flows at once and persist in background
 * coroutines.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.FavoriteMovie
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadFavMovies
import com.bravebex.livepro.data.loadMovCatPrefs
import com.bravebex.livepro.data.loadPlaybackPositions
import com.bravebex.livepro.data.loadRecentByType
import com.bravebex.livepro.data.saveMovCatHidden
import com.bravebex.livepro.data.saveMovCatOrder
import com.bravebex.livepro.data.toggleFavMovie
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.network.getVodCategories
import com.bravebex.livepro.network.getVodStreams
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MoviesViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Stays Idle until the first selectCategory call. Err carries both load failures and empty
     * results, such as no favorites or an empty category, so the UI shows one message string for
     * either.
     */
    sealed class MoviesState {
        data object Idle    : MoviesState()
        data object Loading : MoviesState()
        data class Ready(val list: List<VodStream>) : MoviesState()
        data class Err(val msg: String)             : MoviesState()
    }

    private val _allCats       = MutableStateFlow<List<Category>>(emptyList())
    val allCats: StateFlow<List<Category>>     = _allCats.asStateFlow()
    /**
     * The set is keyed by category name, not id, so two categories with the same name are hidden
     * or shown together.
     */
    private val _hiddenCatNames = MutableStateFlow<Set<String>>(emptySet())
    val hiddenCatNames: StateFlow<Set<String>> = _hiddenCatNames.asStateFlow()
    /**
     * Starts true so the UI shows loading before the init coroutine runs. It is cleared after
     * success, an empty result or a failure.
     */
    private val _catsLoading    = MutableStateFlow(true)
    val catsLoading: StateFlow<Boolean>     = _catsLoading.asStateFlow()
    private val _catsError      = MutableStateFlow<String?>(null)
    val catsError: StateFlow<String?>       = _catsError.asStateFlow()

    private val _movies = MutableStateFlow<MoviesState>(MoviesState.Idle)
    val movies: StateFlow<MoviesState> = _movies.asStateFlow()

    private val _selectedCat = MutableStateFlow<Category?>(null)
    val selectedCat: StateFlow<Category?> = _selectedCat.asStateFlow()
    /**
     * This is the one category load allowed to write movies. Each selection replaces it.
     */
    private var loadJob: Job? = null

    private val _editingCats = MutableStateFlow(false)
    val editingCats: StateFlow<Boolean> = _editingCats.asStateFlow()

    private val _positions = MutableStateFlow<Map<String, PlaybackPos>>(emptyMap())
    val positions: StateFlow<Map<String, PlaybackPos>> = _positions.asStateFlow()

    // -----------------------------------------------------------------------
    // Favorites toast
    // -----------------------------------------------------------------------
    private val _favToast = MutableStateFlow<String?>(null)
    val favToast: StateFlow<String?> = _favToast.asStateFlow()
    /**
     * Each toggle takes the next value of this counter, so only the newest toast may clear the
     * message.
     */
    private var favToastId = 0

    // -----------------------------------------------------------------------
    // Scroll state
    // -----------------------------------------------------------------------
    var catsScrollIndex       = 0
    /**
     * These are plain vars, not flows, so writing them notifies no collector.
     */
    var catsScrollOffset      = 0
    var gridScrollIndex       = 0
    var gridScrollOffset      = 0
    var gridScrollCategoryId: String? = null
    var lastClickedMovieId: Int?      = null

    // -----------------------------------------------------------------------
    // Init
    // -----------------------------------------------------------------------

    init {
        viewModelScope.launch {
            // runCatching turns any thrown error into the load-error message, and allCats stays
            // empty. An empty but successful list gets its own message.
            runCatching { getVodCategories() }
                .onSuccess { cats ->
                    if (cats.isEmpty()) {
                        _catsError.value = app.getString(R.string.cats_error_empty)
                    } else {
                        // applyOrder is keyed on category name, matching what moveCat and
                        // applyCatEdit save. The two built-in entries are added after ordering, so
                        // on load they always come first.
                        val (order, hidden) = app.loadMovCatPrefs()
                        _hiddenCatNames.value = hidden
                        val fav    = Category("__fav_movies__", app.getString(R.string.cat_favorites))
                        val recent = Category("__recent_movies__", app.getString(R.string.cat_recently_watched))
                        _allCats.value = listOf(fav, recent) +
                            applyOrder(cats, order) { it.name }
                    }
                }
                .onFailure {
                    _catsError.value = app.getString(R.string.cats_error_load)
                }
            // This runs after every branch, so the loading flag never stays stuck at true.
            _catsLoading.value  = false
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    fun refreshPositions() {
        // Each call starts a new coroutine and replaces the whole map. Earlier calls are not
        // cancelled.
        viewModelScope.launch { _positions.value = app.loadPlaybackPositions() }
    }

    fun toggleEditCats() { _editingCats.value = !_editingCats.value }

    /**
     * Out-of-range indices are ignored. removeAt runs first, so `to` indexes the shortened list.
     * For example, [Fav, Recent, A, B] with moveCat(0, 3) removes Fav and appends it, giving
     * [Recent, A, B, Fav]. The saved order includes the built-in entries' names.
     */
    fun moveCat(from: Int, to: Int) {
        val current = _allCats.value.toMutableList()
        if (from !in current.indices || to !in current.indices) return
        current.add(to, current.removeAt(from))
        _allCats.value = current
        viewModelScope.launch { app.saveMovCatOrder(current.map { it.name }) }
    }

    /**
     * A fresh set is built rather than mutated in place. A StateFlow skips values equal to the
     * current one, so an in-place change would never be emitted.
     */
    fun toggleHideCat(cat: Category) {
        val updated = _hiddenCatNames.value.toMutableSet()
        if (cat.name in updated) updated.remove(cat.name) else updated.add(cat.name)
        _hiddenCatNames.value = updated
        viewModelScope.launch { app.saveMovCatHidden(updated) }
    }

    /**
     * Both values are taken as given, with no check against the loaded categories. Order is saved
     * before the hidden set in one coroutine.
     */
    fun applyCatEdit(newList: List<Category>, newHidden: Set<String>) {
        _allCats.value = newList
        _hiddenCatNames.value = newHidden
        viewModelScope.launch {
            app.saveMovCatOrder(newList.map { it.name })
            app.saveMovCatHidden(newHidden)
        }
    }

    /**
     * toggleFavMovie reports whether the movie was added or removed. Suppose toggles happen at 0 s
     * and 1 s. The first coroutine wakes at 1.6 s, sees its id is stale and leaves the message.
     * The second clears it at 2.6 s.
     */
    fun toggleFav(movie: VodStream) {
        viewModelScope.launch {
            val fav   = FavoriteMovie(movie.id, movie.name, movie.cover, movie.containerExtension, movie.tmdbId)
            val added = app.toggleFavMovie(fav)
            favToastId++
            val localId = favToastId
            _favToast.value = if (added) app.getString(R.string.toast_added_favorites)
                              else app.getString(R.string.toast_removed_favorites)
            delay(1_600)
            if (localId == favToastId) _favToast.value = null
        }
    }

    /**
     * Reselecting an ordinary category does nothing. Favorites and recently watched always reload,
     * so their lists reflect changes made since the last visit.
     */
    fun selectCategory(cat: Category) {
        val isSpecial = cat.id == "__fav_movies__" || cat.id == "__recent_movies__"
        if (_selectedCat.value?.id == cat.id && !isSpecial) return
        _selectedCat.value = cat
        // The earlier category's load is cancelled, so its list can't replace this one's.
        loadJob?.cancel()

        when (cat.id) {
            "__fav_movies__" -> {
                loadJob = viewModelScope.launch {
                    _movies.value = MoviesState.Loading
                    val favs = app.loadFavMovies()
                    _movies.value = if (favs.isEmpty())
                        MoviesState.Err(app.getString(R.string.movies_no_favorites))
                    else MoviesState.Ready(favs.map {
                        VodStream(it.id, it.name, it.cover, "", it.ext, it.tmdbId)
                    })
                }
            }
            "__recent_movies__" -> {
                loadJob = viewModelScope.launch {
                    _movies.value = MoviesState.Loading
                    // Entries without a usable numeric id are dropped. For a URL ending in
                    // …/12345.mkv, the path gives id 12345 and ext "mkv". With no dot, or a suffix
                    // longer than four characters, ext falls back to "mp4".
                    val recent = app.loadRecentByType("MOVIE").mapNotNull { item ->
                        // Fall back to the numeric file name in the stream URL when mediaId isn't numeric
                        val id = item.mediaId.toIntOrNull()
                            ?: item.url.substringBeforeLast(".").substringAfterLast("/").toIntOrNull()
                            ?: return@mapNotNull null
                        val ext = item.url.substringAfterLast(".", "mp4")
                            .takeIf { it.length in 1..4 } ?: "mp4"
                        VodStream(id, item.title, item.iconUrl, "", ext)
                    }
                    _movies.value = if (recent.isEmpty())
                        MoviesState.Err(app.getString(R.string.content_nothing_watched))
                    else MoviesState.Ready(recent)
                }
            }
            else -> {
                loadJob = viewModelScope.launch {
                    _movies.value = MoviesState.Loading
                    runCatching { getVodStreams(cat.id) }
                        .also { ensureActive() } // runCatching also catches the cancellation
                        .onSuccess {
                            _movies.value = if (it.isEmpty())
                                MoviesState.Err(app.getString(R.string.movies_empty_category))
                            else MoviesState.Ready(it)
                        }
                        .onFailure {
                            // The exception itself is discarded, and the UI only receives the
                            // fixed failure string.
                            _movies.value = MoviesState.Err(app.getString(R.string.movies_load_failed))
                        }
                }
            }
        }
    }
}
