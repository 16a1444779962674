package com.bravebex.livepro.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Reminder
import com.bravebex.livepro.data.applyOrder
import com.bravebex.livepro.data.loadLiveCatPrefs
import com.bravebex.livepro.data.saveLiveCatHidden
import com.bravebex.livepro.data.saveLiveCatOrder
import com.bravebex.livepro.data.saveReminders
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.getCategories
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeViewModel(private val app: Application) : AndroidViewModel(app) {

    private val _reminderFired = MutableStateFlow<Reminder?>(null)
    private val firedKeys = HashSet<String>()

    /** True once the EPG load was started. */
    private var epgStarted = false

    private val _allCats = MutableStateFlow<List<Category>>(emptyList())
    private val _hiddenCatNames = MutableStateFlow<Set<String>>(emptySet())
    private val _catsLoading = MutableStateFlow(true)
    private val _catsError = MutableStateFlow<String?>(null)
    private val _editingCats = MutableStateFlow(false)
    private val _editingChannels = MutableStateFlow(false)
    private val _reminders = MutableStateFlow<List<Reminder>>(emptyList())

    // Scroll positions
    var catsScrollIndex  = 0
    var catsScrollOffset = 0
    var chScrollIndex    = 0
    var chScrollOffset   = 0
    var chScrollCategoryId: String? = null

    private fun startReminderWatcher() {
        viewModelScope.launch {
            while (isActive) {
                // Timestamps are compared in seconds, so the clock is divided down to match
                // startTimestamp.
                val now = System.currentTimeMillis() / 1000L
                // Only fire one reminder at a time; skip while one is still pending.
                if (_reminderFired.value == null) {
                    // A reminder is due from its start until 600 seconds later; with start 1000,
                    // now 1300 fires and now 1600 does not. The earliest due one wins.
                    val due = _reminders.value
                        .filter { it.startTimestamp <= now && now - it.startTimestamp < 600 }
                        .filter { reminderKey(it.channelId, it.startTimestamp) !in firedKeys }
                        .minByOrNull { it.startTimestamp }
                    if (due != null) {
                        // The key is recorded before the list changes, so the same reminder cannot
                        // fire again even if it is later re-added.
                        firedKeys += reminderKey(due.channelId, due.startTimestamp)
                        _reminderFired.value = due
                        // Drop the fired reminder from the list and persist the rest.
                        val remaining = _reminders.value.toMutableList()
                        remaining.removeAll {
                            it.channelId == due.channelId &&
                            it.startTimestamp == due.startTimestamp
                        }
                        _reminders.value = remaining
                        app.saveReminders(remaining)
                    }
                }
                // Polling every 20 seconds means a reminder can fire up to 20 seconds after its
                // start.
                delay(20_000)
            }
        }
    }

    // Categories

    /** Starts the EPG load on the first call only. */
    fun ensureEpgLoaded() {
        if (epgStarted) return
        epgStarted = true
        loadEpg()
    }

    private fun loadCategories() {
        viewModelScope.launch {
            _catsLoading.value = true
            _catsError.value = null
            runCatching { getCategories() }
                .onFailure {
                    _catsError.value = app
                        .getString(R.string.live_cats_load_failed)
                    _catsLoading.value = false
                    return@launch
                }
                .onSuccess { raw ->
                    if (raw.isEmpty()) {
                        _catsError.value = app
                            .getString(R.string.live_no_categories)
                        _catsLoading.value = false
                        return@onSuccess
                    }
                    val (savedOrder, hidden) = app.loadLiveCatPrefs()
                    _hiddenCatNames.value = hidden
                    // Order and hidden state are matched by category name, so a renamed category
                    // loses its saved position.
                    _allCats.value = applyOrder(raw, savedOrder) { cat -> cat.name }
                    _catsLoading.value = false
                }
        }
    }

    // Editing category

    fun toggleEditCats()     { _editingCats.value     = !_editingCats.value }
    fun toggleEditChannels() { _editingChannels.value = !_editingChannels.value }

    fun moveCat(from: Int, to: Int) {
        val list = _allCats.value.toMutableList()
        // Out-of-range indices leave the order unchanged and save nothing.
        if (from !in list.indices || to !in list.indices) return
        // The target index applies after removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
        list.add(to, list.removeAt(from))
        _allCats.value = list
        viewModelScope.launch {
            app.saveLiveCatOrder(list.map { it.name })
        }
    }

    fun toggleHideCat(cat: Category) {
        // A copy is edited so the set already published in the flow is never mutated.
        val hidden = _hiddenCatNames.value.toMutableSet()
        if (cat.name in hidden) hidden.remove(cat.name) else hidden.add(cat.name)
        _hiddenCatNames.value = hidden
        viewModelScope.launch {
            app.saveLiveCatHidden(hidden)
        }
    }

    /**
     * Replaces the category order and the hidden set, and persists both.
     */
    fun applyCatEdit(
        newList: List<Category>,
        newHidden: Set<String>,
    ) {
        _allCats.value = newList
        _hiddenCatNames.value = newHidden
        // Order is saved before the hidden set, in one coroutine.
        viewModelScope.launch {
            app.saveLiveCatOrder(newList.map { it.name })
            app.saveLiveCatHidden(newHidden)
        }
    }

    private fun favoritesCatLocalized(): Category =
        FAVORITES_CAT.copy(
            name = app.getString(R.string.cat_favorites)
        )

    private fun recentCatLocalized(): Category =
        RECENT_CAT.copy(
            name = app.getString(R.string.cat_recently_watched)
        )

}
