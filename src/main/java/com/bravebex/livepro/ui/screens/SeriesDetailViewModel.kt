package com.bravebex.livepro.ui.screens

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.network.SeriesInfo
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.TmdbEpisodeDetail
import com.bravebex.livepro.network.TmdbSeriesDetail
import com.bravebex.livepro.network.getSeriesInfo
import com.bravebex.livepro.network.getTmdbSeasonEpisodes
import com.bravebex.livepro.network.getTmdbSeriesDetails
import com.bravebex.livepro.network.searchTmdbTv
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Estado de la pantalla de detalle de una serie: episodios y detalles de TMDB.
 *
 *  - Los Flows de estado viven en el ViewModel, no en el composable.
 *  - [load] / [loadTmdbSeason] inician corrutinas vía `viewModelScope` (cancelado automáticamente
 *    al destruirse el ViewModel).
 *  - `_episodes`/`_tmdb`/`_tmdbEpisodesBySeason` son privados y publican `.asStateFlow()` hacia la
 *    UI, así que solo este ViewModel muta el estado.
 */
class SeriesDetailViewModel : ViewModel() {

    /**
     * Estado de la carga de episodios: [Loading] mientras se obtienen, [Ready] con la información
     * de la serie, o [Err] con el recurso de texto del error.
     */
    sealed class EpisodeState {
        data object Loading : EpisodeState()
        data class Ready(val info: SeriesInfo) : EpisodeState()
        data class Err(@StringRes val msgRes: Int) : EpisodeState()
    }

    private val _episodes = MutableStateFlow<EpisodeState>(EpisodeState.Loading)
    private val _tmdb = MutableStateFlow<TmdbSeriesDetail?>(null)
    private val _tmdbEpisodesBySeason = MutableStateFlow<Map<Int, List<TmdbEpisodeDetail>>>(emptyMap())
    val episodes: StateFlow<EpisodeState> = _episodes.asStateFlow()
    val tmdb: StateFlow<TmdbSeriesDetail?> = _tmdb.asStateFlow()
    val tmdbEpisodesBySeason: StateFlow<Map<Int, List<TmdbEpisodeDetail>>> = _tmdbEpisodesBySeason.asStateFlow()
    private var loadJob: Job? = null

    /** Carga los episodios de [series] y después sus detalles de TMDB (por tmdbId o buscando por nombre). */
    fun load(series: SeriesItem) {
        // Cleared before the fetch so the screen never shows the previous series while loading.
        // Clearing _tmdb also makes any season result still in flight for an earlier series fail
        // the id check in loadTmdbSeason. The earlier series' fetch is cancelled.
        _episodes.value = EpisodeState.Loading
        _tmdb.value = null
        _tmdbEpisodesBySeason.value = emptyMap()

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Any exception from the fetch becomes null, so the screen shows Err, yet TMDB details
            // are still looked up from the list item.
            val info = runCatching { getSeriesInfo(series.seriesId) }.getOrNull()
            ensureActive() // runCatching also catches the cancellation
            _episodes.value = if (info != null) EpisodeState.Ready(info)
            else EpisodeState.Err(R.string.series_info_failed)

            val full = info?.series ?: series
            // A tmdbId of zero or below means none is known; a failed lookup by id also falls
            // through to the name search.
            var detail = if (full.tmdbId > 0) getTmdbSeriesDetails(full.tmdbId) else null
            if (detail == null) {
                val searchQuery = full.name.ifBlank { series.name }
                val id = searchTmdbTv(searchQuery)
                if (id != null) detail = getTmdbSeriesDetails(id)
            }
            _tmdb.value = detail
            if (detail != null && detail.id > 0) {
                // Season 1 is fetched right away; other seasons load only when the UI calls
                // loadTmdbSeason.
                loadTmdbSeason(detail.id, 1)
            }
        }
    }

    /** Descarga bajo demanda los episodios TMDB de una temporada; no hace nada si ya está cargada. */
    fun loadTmdbSeason(tmdbId: Int, seasonNumber: Int) {
        if (seasonNumber in _tmdbEpisodesBySeason.value) return
        viewModelScope.launch {
            val eps = getTmdbSeasonEpisodes(tmdbId, seasonNumber)
            // Solo guarda si la serie TMDB actual sigue siendo la que se pidió
            if (eps.isNotEmpty() && _tmdb.value?.id == tmdbId) {
                // Assigning a new map instead of mutating the old one is what makes the StateFlow
                // emit.
                _tmdbEpisodesBySeason.value += (seasonNumber to eps)
            }
        }
    }
}
