package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

suspend fun Context.saveReminders(reminders: List<Reminder>) =
    ds.edit { it[KEY_REMINDERS] = toJson(reminders) }

suspend fun Context.saveWatchHistoryItem(item: WatchHistoryItem) =
    ds.edit { prefs ->
        val json = prefs[KEY_WATCH_HISTORY]
        val list = if (json != null) {
            // Unreadable stored JSON counts as empty history, so this save replaces it with just
            // this item.
            runCatching { fromJson<List<WatchHistoryItem>>(json) }.getOrNull()
        } else null
        val current = list.orEmpty().toMutableList()
        // Drop the same stream, and for series any earlier episode of the same show
        current.removeAll { h ->
            h.url == item.url ||
                (item.type == "SERIES" && h.type == "SERIES" &&
                    item.mediaId.isNotEmpty() && h.mediaId == item.mediaId)
        }
        // Inserting at the front keeps the list newest first, so the per-type cap drops the oldest
        // entries.
        current.add(0, item)
        // Keep at most 30 entries per type, newest first
        val counts = HashMap<String, Int>()
        // 90 is only a starting capacity; any number of types may appear, each capped at 30.
        val limited = ArrayList<WatchHistoryItem>(90)
        for (h in current) {
            val n = counts.getOrDefault(h.type, 0)
            if (n < 30) {
                limited.add(h)
                counts[h.type] = n + 1
            }
        }
        prefs[KEY_WATCH_HISTORY] = toJson(limited)
    }

suspend fun Context.loadLastLiveCatId(): String? {
    val p = ds.data.first()
    // An empty stored id reads as no saved category.
    return p[KEY_LIVE_LAST_CAT]?.takeIf { it.isNotEmpty() }
}

suspend fun Context.saveLastLiveCatId(catId: String) =
    ds.edit { it[KEY_LIVE_LAST_CAT] = catId }

suspend fun Context.loadRecentByType(type: String, limit: Int = 30): List<WatchHistoryItem> {
    // Stored history is newest first, so take returns the most recent.
    return loadWatchHistory()
        .filter { it.type == type }
        .take(limit)
}

private val gson = Gson()

suspend fun Context.loadFavMovies(): List<FavoriteMovie> {
    val prefs = ds.data.first()
    val json  = prefs[KEY_FAV_MOVIES] ?: return emptyList()
    // Unreadable JSON gives an empty list, not an error.
    return runCatching {
        gson.fromJson<List<FavoriteMovie>>(json,
            object : TypeToken<List<FavoriteMovie>>() {}.type)
    }.getOrNull() ?: emptyList()
}

suspend fun Context.loadFavSeries(): List<FavoriteSeries> {
    val prefs = ds.data.first()
    val json  = prefs[KEY_FAV_SERIES] ?: return emptyList()
    return runCatching {
        gson.fromJson<List<FavoriteSeries>>(json,
            object : TypeToken<List<FavoriteSeries>>() {}.type)
    }.getOrNull() ?: emptyList()
}

suspend fun Context.isFavMovie(id: Int) =
    loadFavMovies().any { it.id == id }
