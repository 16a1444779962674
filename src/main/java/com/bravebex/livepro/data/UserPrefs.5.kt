package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

private val gson = Gson()

// This file holds part of the UserPrefs top-level functions. This part covers saving and
// reading the favourite movies and series lists and the stored playback positions, all kept
// in the app's DataStore preferences. Members used here but declared in other parts:
//   private fun Context.getDs(): DataStore<Preferences>
//   private val KEY_FAV_MOVIES: Preferences.Key<String>
//   private val KEY_FAV_SERIES: Preferences.Key<String>
//   private val KEY_PLAYBACK_POS: Preferences.Key<String>
//   private inline fun <reified T> fromJson(s: String): T
//   private fun toJson(v: Any): String
//   suspend fun Context.loadFavSeries(): List<FavoriteSeries>

suspend fun Context.isFavSeries(seriesId: Int): Boolean =
    loadFavSeries().any { it.seriesId == seriesId }

suspend fun Context.toggleFavMovie(item: FavoriteMovie): Boolean {
    var nowFav = false
    getDs().edit { prefs ->
        val cur  = prefs[KEY_FAV_MOVIES]
                       ?.let { runCatching { fromJson<List<FavoriteMovie>>(it) }.getOrNull() }
                       .orEmpty()
                       .toMutableList()
        // Read and write happen in one edit block, so they form a single DataStore transaction. A
        // stored list that fails to parse counts as empty and is overwritten on save. New
        // favourites go first; removal drops every entry with that id.
        if (cur.any { it.id == item.id }) { cur.removeAll { it.id == item.id } ; nowFav = false }
        else                              { cur.add(0, item)                   ; nowFav = true  }
        prefs[KEY_FAV_MOVIES] = toJson(cur)
    }
    // Set inside the edit block, which has finished here, so this reflects the stored state.
    return nowFav
}

suspend fun Context.toggleFavSeries(item: FavoriteSeries): Boolean {
    var nowFav = false
    getDs().edit { prefs ->
        val cur  = prefs[KEY_FAV_SERIES]
                       ?.let { runCatching { fromJson<List<FavoriteSeries>>(it) }.getOrNull() }
                       .orEmpty()
                       .toMutableList()
        // Same rules as the movie toggle, matched by seriesId.
        if (cur.any { it.seriesId == item.seriesId }) { cur.removeAll { it.seriesId == item.seriesId } ; nowFav = false }
        else                                          { cur.add(0, item)                               ; nowFav = true  }
        prefs[KEY_FAV_SERIES] = toJson(cur)
    }
    return nowFav
}

// ── Playback Positions ────────────────────────────────────────────────────────

suspend fun Context.loadPlaybackPositions(): Map<String, PlaybackPos> {
    val prefs = getDs().data.first()
    val json  = prefs[KEY_PLAYBACK_POS] ?: return emptyMap()
    return runCatching {
        // The anonymous TypeToken keeps the Map's generic types, which erasure would otherwise
        // drop. Unparseable JSON gives an empty map.
        gson.fromJson<Map<String, PlaybackPos>>(json, object : TypeToken<Map<String, PlaybackPos>>() {}.type)
    }.getOrNull() ?: emptyMap()
}

/**
 * Reads and parses the whole stored map on every call.
 */
suspend fun Context.getPlaybackPos(key: String): PlaybackPos? =
    loadPlaybackPositions()[key]
