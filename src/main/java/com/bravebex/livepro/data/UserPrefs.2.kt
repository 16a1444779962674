package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.flow.first

private val gson = Gson()

// ── Canales por categoría (orden + ocultos) ──────────────────────
suspend fun Context.loadChannelPrefs(catName: String): Pair<List<String>, Set<String>> {
    // Reads a single snapshot; later edits are not observed.
    val prefs = ds.data.first()
    // TypeToken keeps the generic map type at runtime. Unparseable JSON becomes an empty map
    // instead of throwing, so saved orders are silently reset.
    val order  = prefs[KEY_CH_ORDER]?.let  { runCatching { gson.fromJson<Map<String, List<String>>>(it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() } ?: emptyMap()
    val hidden = prefs[KEY_CH_HIDDEN]?.let { runCatching { gson.fromJson<Map<String, List<String>>>(it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() } ?: emptyMap()
    // A category with no saved entry gets an empty order and nothing hidden.
    return Pair(order[catName] ?: emptyList(), (hidden[catName] ?: emptyList()).toSet())
}

// ── Favoritos ────────────────────────────────────────────────────
suspend fun Context.loadFavorites(): Set<String> {
    val prefs = ds.data.first()
    val raw = prefs[KEY_FAVORITES] ?: return emptySet()
    // Malformed JSON, or a stored "null", yields an empty set. Duplicate IDs collapse.
    return runCatching {
        gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type)
    }.getOrNull()?.toSet() ?: emptySet()
}

suspend fun Context.loadFavoriteChannels(): List<Channel> {
    val prefs = ds.data.first()
    val raw = prefs[KEY_FAVORITE_CHANNELS] ?: return emptyList()
    return runCatching {
        gson.fromJson<List<Channel>>(raw, object : TypeToken<List<Channel>>() {}.type)
    }.getOrNull() ?: emptyList()
}

suspend fun Context.saveLiveCatOrder(names: List<String>) =
    ds.edit { it[KEY_LIVE_CAT_ORDER] = toJson(names) }

/**
 * The set is stored as a JSON list, so readers must parse a list.
 */
suspend fun Context.saveLiveCatHidden(hidden: Set<String>) =
    ds.edit { it[KEY_LIVE_CAT_HIDDEN] = toJson(hidden.toList()) }

// ── Órdenes de películas ─────────────────────────────────────────
suspend fun Context.saveMovCatOrder(names: List<String>) =
    ds.edit { it[KEY_MOV_CAT_ORDER] = toJson(names) }

suspend fun Context.saveMovCatHidden(hidden: Set<String>) =
    ds.edit { it[KEY_MOV_CAT_HIDDEN] = toJson(hidden.toList()) }

// ── Historial de reproducción ────────────────────────────────────
suspend fun Context.loadWatchHistory(): List<WatchHistoryItem> {
    val prefs = ds.data.first()
    val raw = prefs[KEY_WATCH_HISTORY] ?: return emptyList()
    return runCatching {
        gson.fromJson<List<WatchHistoryItem>>(raw, object : TypeToken<List<WatchHistoryItem>>() {}.type)
    }.getOrNull() ?: emptyList()
}
