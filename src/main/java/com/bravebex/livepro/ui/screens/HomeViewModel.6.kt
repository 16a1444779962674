package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.data.applyHidden
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadChannelPrefs
import com.bravebex.livepro.data.loadLastLiveCatId
import com.bravebex.livepro.data.saveLastLiveCatId
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.getChannels
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val app = app
    private val _allCats       = MutableStateFlow<List<Category>>(emptyList())
    private val _hiddenCatNames = MutableStateFlow<Set<String>>(emptySet())
    private val _catsLoading   = MutableStateFlow(false)
    private val _selectedCat   = MutableStateFlow<Category?>(null)
    private val _channels      = MutableStateFlow<ChState>(ChState.Loading)
    private val _allChannels   = MutableStateFlow<List<Channel>>(emptyList())
    private val _hiddenChNames = MutableStateFlow<Set<String>>(emptySet())
    val channels: StateFlow<ChState> = _channels.asStateFlow()
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _bouquets      = MutableStateFlow<List<Bouquet>>(emptyList())

    fun autoSelectInitialCategory() {
        if (_selectedCat.value != null) return
        viewModelScope.launch {
            // Wait until the category list has finished loading.
            if (_catsLoading.value) _catsLoading.filter { !it }.first()
            // The user may have picked a category while the list was loading, so that choice wins
            // over the saved one.
            if (_selectedCat.value != null) return@launch
            val saved = app.loadLastLiveCatId()
            // Hidden categories are never auto-selected, neither by saved id nor as the fallback.
            val cats  = _allCats.value.filter { it.name !in _hiddenCatNames.value }
            val target = when {
                // A saved Favorites choice is restored only when there are favorite channels;
                // otherwise this falls through to the first visible category.
                saved == FAVORITES_CAT.id -> favoritesCatLocalized().takeIf { _favoriteChannels.value.isNotEmpty() }
                saved == RECENT_CAT.id    -> recentCatLocalized()
                else                      -> cats.find { it.id == saved }
            } ?: cats.firstOrNull() ?: return@launch
            selectCategory(target)
        }
    }

    fun selectCategory(cat: Category) {
        // Virtual categories are always reloaded, even when already selected.
        val isVirtual = cat.id == FAVORITES_CAT.id || cat.id == RECENT_CAT.id || isBouquetCat(cat.id)
        // Only real categories skip reselection; virtual ones rebuild their list from current
        // state each time.
        if (_selectedCat.value?.id == cat.id && !isVirtual) return
        _selectedCat.value = cat

        // The last category is saved for every selection, virtual ones included, so
        // autoSelectInitialCategory can restore it.
        viewModelScope.launch {
            app.saveLastLiveCatId(cat.id)
        }

        if (isBouquetCat(cat.id)) {
            val bouquet = _bouquets.value.find { bouquetCatId(it.id) == cat.id }
            val raw     = bouquet?.channels ?: emptyList()
            _allChannels.value   = raw
            // Bouquet, Favorites and Recent lists are shown unfiltered, so the hidden set is
            // cleared to stop names from the previous category hiding entries here.
            _hiddenChNames.value = emptySet()
            _channels.value = if (raw.isEmpty())
                ChState.Err(app.getString(R.string.live_bouquet_empty))
            else ChState.Ready(raw)
            refreshEpgForCurrentChannels()
            return
        }

        if (cat.id == FAVORITES_CAT.id) {
            val list = _favoriteChannels.value
            _allChannels.value   = list
            _hiddenChNames.value = emptySet()
            _channels.value = if (list.isEmpty())
                ChState.Err(app.getString(R.string.live_no_fav_channels))
            else ChState.Ready(list)
            refreshEpgForCurrentChannels()
            return
        }

        if (cat.id == RECENT_CAT.id) {
            viewModelScope.launch {
                _channels.value = ChState.Loading
                val list = recentLiveChannels()
                _allChannels.value   = list
                _hiddenChNames.value = emptySet()
                _channels.value = if (list.isEmpty())
                    ChState.Err(app.getString(R.string.content_nothing_watched))
                else ChState.Ready(list)
                refreshEpgForCurrentChannels()
            }
            return
        }

        viewModelScope.launch {
            _channels.value = ChState.Loading
            runCatching { getChannels(cat.id) }
                .onSuccess { raw ->
                    if (raw.isEmpty()) {
                        _channels.value = ChState.Err(app.getString(R.string.live_empty_category))
                    } else {
                        // Order and hidden preferences are keyed by category name, not by id.
                        val (order, hidden) = app.loadChannelPrefs(cat.name)
                        _hiddenChNames.value = hidden
                        // _allChannels keeps the full ordered list, hidden entries included, so
                        // refreshChannelDisplay can re-filter without fetching again.
                        val ordered  = applyOrder(raw, order) { it.name }
                        _allChannels.value = ordered
                        _channels.value = ChState.Ready(applyHidden(ordered, hidden) { it.name })
                        refreshEpgForCurrentChannels()
                    }
                }
                .onFailure {
                    _channels.value = ChState.Err(app.getString(R.string.live_channels_load_failed))
                }
        }
    }

    private fun refreshChannelDisplay() {
        val cat = _selectedCat.value ?: return
        _channels.value = when {
            cat.id == FAVORITES_CAT.id ->
                _favoriteChannels.value.let { list ->
                    if (list.isEmpty()) ChState.Err(app.getString(R.string.live_no_fav_channels))
                    else ChState.Ready(list)
                }
            // A bouquet is shown from _allChannels, which selectCategory filled from that bouquet.
            isBouquetCat(cat.id) ->
                _allChannels.value.let { list ->
                    if (list.isEmpty()) ChState.Err(app.getString(R.string.live_bouquet_empty))
                    else ChState.Ready(list)
                }
            else ->
                ChState.Ready(applyHidden(_allChannels.value, _hiddenChNames.value) { it.name })
        }
    }

    /**
     * Returns null unless the selected category is a bouquet.
     */
    private fun selectedBouquetId(): String? =
        _selectedCat.value?.id?.takeIf { isBouquetCat(it) }?.let { bouquetIdFromCat(it) }

}
