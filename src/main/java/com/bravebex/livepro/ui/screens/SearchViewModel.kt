/*
 * Drives a search screen. On creation it builds SearchIndex on the IO dispatcher and polls every
 * 400 ms to publish the ready, failed and building flags. Once the index can answer, it reruns any
 * query the user has typed. Query edits are debounced by 200 ms, and each new edit cancels the
 * previous search job. retry restarts the same load cycle.
 */
package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.network.SearchEntry
import com.bravebex.livepro.network.SearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(app: Application) : AndroidViewModel(app) {

    private val _ready   = MutableStateFlow(SearchIndex.isReady())
    private val _query   = MutableStateFlow("")
    private val _results = MutableStateFlow<List<SearchEntry>>(emptyList())
    private val _failed  = MutableStateFlow(false)
    private val _building = MutableStateFlow(false)

    val ready: StateFlow<Boolean>              = _ready.asStateFlow()
    val query: StateFlow<String>               = _query.asStateFlow()
    val results: StateFlow<List<SearchEntry>>  = _results.asStateFlow()
    val failed: StateFlow<Boolean>             = _failed.asStateFlow()
    val building: StateFlow<Boolean>           = _building.asStateFlow()

    private var searchJob: Job? = null

    init { load() }

    fun retry() { load() }

    private fun load() {
        viewModelScope.launch {
            _failed.value = false
            _building.value = true
            val build = launch(Dispatchers.IO) {
                // runCatching swallows any exception from the build, so a failure shows only as
                // SearchIndex not being ready after the job ends.
                runCatching { SearchIndex.ensureLoaded(getApplication()) }
            }
            // Поллим состояние пока билд идёт
            while (build.isActive) {
                if (SearchIndex.isReady()) {
                    _ready.value = true
                    // Если пользователь уже что-то набрал — выполним поиск
                    val q = _query.value
                    // Once the index is ready, a non-blank query is rerun on every 400 ms tick
                    // until the build job finishes.
                    if (q.isNotBlank()) runQuery(q)
                }
                delay(400)
            }
            // Финальное состояние
            _ready.value = SearchIndex.isReady()
            // failed comes from readiness, not from the caught exception.
            _failed.value = !SearchIndex.isReady()
            _building.value = false
            // Если уже есть запрос — пересчитать
            val q = _query.value
            if (q.isNotBlank()) runQuery(q)
        }
    }

    fun onQueryChange(text: String) {
        _query.value = text
        searchJob?.cancel()
        // Blank text such as "  " clears results at once, with no debounce.
        if (text.isBlank()) { _results.value = emptyList(); return }
        searchJob = viewModelScope.launch {
            delay(200) // debounce
            runQuery(text)
        }
    }

    fun clear() {
        // Cancelling first stops a pending debounced query from refilling the results after they
        // are cleared.
        searchJob?.cancel()
        _query.value = ""
        _results.value = emptyList()
    }

    private suspend fun runQuery(text: String) {
        _results.value = SearchIndex.query(getApplication(), text)
    }
}
