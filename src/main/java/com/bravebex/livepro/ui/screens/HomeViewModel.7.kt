package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.data.saveBouquets
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.Channel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val app = application
    private val _allCats   = MutableStateFlow<List<Category>>(emptyList())
    private val _hiddenCatNames = MutableStateFlow(getHiddenCategories(application))
    private val _selectedCat = MutableStateFlow<Category?>(null)

    private val _allChannels    = MutableStateFlow<List<Channel>>(emptyList())

    // ── Bouquets ──────────────────────────────────────────────────────────────
    private val _bouquets = MutableStateFlow(application.loadBouquets())

    private fun updateBouquetChannels(bqId: String, channels: List<Channel>) {
        // The save receives the same list just published, so the stored copy matches the state
        // even if the state changes again before the coroutine runs.
        val updated = _bouquets.value.map { if (it.id == bqId) it.copy(channels = channels) else it }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
    }

    fun createBouquet(name: String, icon: String): String {
        val id   = java.util.UUID.randomUUID().toString()
        val safe = name.trim().ifBlank { app.getString(R.string.bouquet_new_title) }
        val bq = Bouquet(id = id, name = safe, icon = icon)
        val updated = _bouquets.value + bq
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        return id
    }

    fun renameBouquet(id: String, name: String, icon: String) {
        val updated = _bouquets.value.map {
            if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }, icon = icon) else it
        }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        // The open bouquet's category is rebuilt so it shows the new name and icon.
        if (_selectedCat.value?.id == bouquetCatId(id)) {
            _bouquets.value.firstOrNull { it.id == id }?.let { _selectedCat.value = bouquetCategory(it) }
        }
    }

    fun applyBouquetOrder(ordered: List<Bouquet>) {
        // Only the order of ids is compared. If the ids come back in the same order, nothing is
        // published or saved.
        if (ordered.map { it.id } == _bouquets.value.map { it.id }) return
        _bouquets.value = ordered
        viewModelScope.launch { app.saveBouquets(ordered) }
    }

    fun deleteBouquet(id: String) {
        val updated = _bouquets.value.filter { it.id != id }
        _bouquets.value = updated
        viewModelScope.launch { app.saveBouquets(updated) }
        if (_selectedCat.value?.id == bouquetCatId(id)) {
            // If the open bouquet is deleted, the first non-hidden category becomes the selection.
            // If there is none, the selection is left as it was.
            _allCats.value.firstOrNull { it.name !in _hiddenCatNames.value }?.let { selectCategory(it) }
        }
    }

    /** true, если канал уже есть в букете. */
    fun isChannelInBouquet(bqId: String, ch: Channel) =
        _bouquets.value.firstOrNull { it.id == bqId }?.channels?.any { it.id == ch.id } ?: false

    /** true = канал добавлен, false = удалён (или букет не найден). */
    fun toggleChannelInBouquet(bqId: String, ch: Channel): Boolean {
        val bq      = _bouquets.value.firstOrNull { it.id == bqId } ?: return false
        val current = bq.channels.orEmpty()
        val exists  = current.any { it.id == ch.id }
        val newList = if (exists) current.filter { it.id != ch.id } else current + ch
        updateBouquetChannels(bqId, newList)
        if (_selectedCat.value?.id == bouquetCatId(bqId)) {
            // When this bouquet is the open category, its channel list replaces the visible one
            // immediately.
            _allChannels.value = newList
            refreshChannelDisplay()
        }
        return !exists
    }

    fun moveBouquetChannel(bqId: String, from: Int, to: Int) {
        val bq   = _bouquets.value.firstOrNull { it.id == bqId } ?: return
        val list = bq.channels.orEmpty().toMutableList()
        if (from !in list.indices || to !in list.indices) return
        // Both indices were checked against the original size. After removal, `to` can equal the
        // new size, which `add` accepts as an append. For example, [A,B,C] moving 0 to 2 gives
        // [B,C,A].
        list.add(to, list.removeAt(from))
        updateBouquetChannels(bqId, list)
        if (_selectedCat.value?.id == bouquetCatId(bqId)) {
            _allChannels.value = list
            refreshChannelDisplay()
        }
    }

}
