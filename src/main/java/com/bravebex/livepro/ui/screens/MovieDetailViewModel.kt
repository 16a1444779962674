package com.bravebex.livepro.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.network.TmdbMovieDetail
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.network.getTmdbMovieDetails
import com.bravebex.livepro.network.getVodInfo
import com.bravebex.livepro.network.searchTmdbMovie
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MovieDetailViewModel : ViewModel() {

    // Estado del metadato TMDB: Loading → Ready / None.
    sealed class TmdbState {
        object Loading : TmdbState()
        object None : TmdbState()
        data class Ready(val detail: TmdbMovieDetail) : TmdbState()
    }

    private val _tmdb = MutableStateFlow<TmdbState>(TmdbState.Loading)
    val tmdb = _tmdb.asStateFlow()

    // Info completa de Xtream. null = cargando o la llamada falló;
    // no-null = datos completos de la película.
    private val _info = MutableStateFlow<VodStream?>(null)
    val info = _info.asStateFlow()
    private var loadJob: Job? = null

    /**
     * Pide la info de Xtream y después los metadatos de TMDB: por tmdbId si lo
     * hay y, si eso no da resultado, buscando la película por nombre.
     */
    fun load(movie: VodStream) {
        // Reset before launching so the previous movie's info and metadata never show while this
        // one loads; its lookups are cancelled so they can't overwrite this one's.
        _tmdb.value = TmdbState.Loading
        _info.value = null
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Si la llamada a Xtream falla, _info queda null y se usa el stream de la lista.
            val full = runCatching { getVodInfo(movie.id) }.getOrNull()
            ensureActive() // runCatching also catches the cancellation
            _info.value = full

            val src = full ?: movie
            // A tmdbId of 0 or less skips the direct lookup; a null result from it also falls
            // through to the name search.
            val meta = (if (src.tmdbId > 0) getTmdbMovieDetails(src.tmdbId) else null)
                       ?: searchTmdbMovie(src.name.ifBlank { movie.name })
                            ?.let { getTmdbMovieDetails(it) }
            // None only after both lookups come back empty.
            _tmdb.value = if (meta != null) TmdbState.Ready(meta) else TmdbState.None
        }
    }
}
