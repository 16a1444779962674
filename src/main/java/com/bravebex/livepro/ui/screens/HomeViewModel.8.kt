package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.data.applyHidden
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadChannelPrefs
import com.bravebex.livepro.data.saveChannelHidden
import com.bravebex.livepro.data.saveChannelOrder
import com.bravebex.livepro.data.saveFavoriteChannels
import com.bravebex.livepro.data.saveFavorites
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import com.bravebex.livepro.network.getChannels
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the selected category's channel list. Each edit is saved to one of three stores:
 * favourites, a manual bouquet, or the provider category's saved order and hidden set, keyed by
 * category name.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application

    // ── Stream category selection ─────────────────────────────────────────
    private val _selectedCat = MutableStateFlow<Category?>(null)

    private val _allChannels     = MutableStateFlow<List<Channel>>(emptyList())
    private val _hiddenChNames   = MutableStateFlow<Set<String>>(emptySet())

    private val _favorites        = MutableStateFlow<Set<String>>(emptySet())
    private val _favoriteChannels = MutableStateFlow<List<Channel>>(emptyList())

    // ── Channel management ────────────────────────────────────────────────

    fun moveChannel(from: Int, to: Int) {
        // Works on a copy so the StateFlow gets a new value. Mutating the held list in place would
        // leave it equal to itself, and nothing would be emitted.
        val list = _allChannels.value.toMutableList()
        // Out-of-range indices leave everything unchanged.
        if (from < 0 || to < 0 || from >= list.size || to >= list.size) return
        val item = list.removeAt(from)
        // `to` indexes the list after removal. For example, moving 0 to 2 in [A,B,C] gives
        // [B,C,A].
        list.add(to, item)
        _allChannels.value = list
        val bqId = selectedBouquetId()
        when {
            // Kategoria Ulubione
            _selectedCat.value?.id == FAVORITES_CAT.id -> {
                // In favourites the reordered list becomes the favourites list itself.
                _favoriteChannels.value = list
                viewModelScope.launch { app.saveFavoriteChannels(list) }
            }
            // Bukiet ręczny
            bqId != null -> updateBouquetChannels(bqId, list)
            // Kategoria dostawcy
            else -> {
                val catName = _selectedCat.value?.name ?: return
                viewModelScope.launch {
                    app.saveChannelOrder(catName, list.map { it.name })
                }
            }
        }
        refreshChannelDisplay()
    }

    fun toggleHideChannel(ch: Channel) {
        // Ulubione: ⊗ = usuń z ulubionych
        if (_selectedCat.value?.id == FAVORITES_CAT.id) { toggleFavorite(ch); return }
        // Bukiet ręczny: toggle channel membership
        val bqId = selectedBouquetId()
        if (bqId != null) { toggleChannelInBouquet(bqId, ch); return }
        // Kategoria dostawcy: hide/unhide
        val hidden = _hiddenChNames.value.toMutableSet()
        // Keyed by name, so channels with the same name hide and unhide together.
        if (hidden.contains(ch.name)) hidden.remove(ch.name) else hidden.add(ch.name)
        _hiddenChNames.value = hidden
        val catName = _selectedCat.value?.name ?: return
        viewModelScope.launch { app.saveChannelHidden(catName, hidden) }
        refreshChannelDisplay()
    }

    /**
     * Stosuje zmiany wprowadzone w edytorze kanałów naraz.
     * [newList] to pełna lista edytowanych kanałów,
     * [newHidden] to zbiór nazw kanałów oznaczonych jako hidden.
     */
    fun applyChannelEdit(newList: List<Channel>, newHidden: Set<String>) {
        // Ulubione: tryb ⊗, kanały z newHidden są usuwane z ulubionych
        if (_selectedCat.value?.id == FAVORITES_CAT.id) {
            // In favourites and bouquets, "hidden" channels are removed rather than hidden, so the
            // hidden set is cleared.
            val remaining = newList.filter { it.name !in newHidden }
            _favoriteChannels.value = remaining
            _favorites.value = remaining.map { it.name }.toSet()
            _allChannels.value = remaining
            _hiddenChNames.value = emptySet()
            viewModelScope.launch {
                app.saveFavoriteChannels(remaining)
                app.saveFavorites(_favorites.value)
            }
            refreshChannelDisplay()
            return
        }
        // Bukiet ręczny: nowa lista [teraz w], nowy zbiór hidden=[poza]
        val bqId = selectedBouquetId()
        if (bqId != null) {
            val channels = newList.filter { it.name !in newHidden }
            _allChannels.value = channels
            _hiddenChNames.value = emptySet()
            updateBouquetChannels(bqId, channels)
            refreshChannelDisplay()
            return
        }
        // Kategoria dostawcy: tryb hide
        _allChannels.value   = newList
        _hiddenChNames.value = newHidden
        val catName = _selectedCat.value?.name ?: return
        viewModelScope.launch {
            app.saveChannelOrder(catName, newList.map { it.name })
            app.saveChannelHidden(catName, newHidden)
        }
        refreshChannelDisplay()
    }

    // Loads a category's channels (empty on failure) and applies the saved order and hidden set.
    suspend fun channelsForCategory(catId: String, catName: String): List<Channel> {
        // Any failure while fetching gives an empty list.
        val raw = runCatching { getChannels(catId) }.getOrElse { emptyList() }
        val (order, hidden) = app.loadChannelPrefs(catName)
        // Saved order is applied before hidden names are filtered out. Both match on channel name.
        return raw.applyOrder(order) { name }.applyHidden(hidden) { name }
    }

}
