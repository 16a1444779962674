package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravebex.livepro.network.Channel
import kotlinx.coroutines.flow.first

// Preference helpers that keep lists and maps as JSON strings in DataStore.
private val gson = Gson()

suspend fun Context.saveSerCatOrder(names: List<String>) =
    ds.edit { it[KEY_SER_CAT_ORDER] = toJson(names) }

/**
 * A set has no JSON form here, so it is stored as an array.
 */
suspend fun Context.saveSerCatHidden(hidden: Set<String>) =
    ds.edit { it[KEY_SER_CAT_HIDDEN]    = toJson(hidden.toList()) }

// Unreadable stored JSON is treated as an empty map.
suspend fun Context.saveChannelOrder(catName: String, names: List<String>) =
    ds.edit { prefs ->
        val map = (prefs[KEY_CH_ORDER]
            ?.let { runCatching { gson.fromJson<Map<String, List<String>>>(
                it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() }
            ?: emptyMap()).toMutableMap()
        // Reading and rewriting inside one edit block keeps other categories' entries, because
        // DataStore runs edits one at a time and a parallel save can't drop them. If the stored
        // JSON can't be parsed, only this category remains.
        map[catName] = names
        prefs[KEY_CH_ORDER] = toJson(map)
    }

suspend fun Context.saveChannelHidden(catName: String, hidden: Set<String>) =
    ds.edit { prefs ->
        val map = (prefs[KEY_CH_HIDDEN]
            ?.let { runCatching { gson.fromJson<Map<String, List<String>>>(
                it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() }
            ?: emptyMap()).toMutableMap()
        // Only this category's hidden list is replaced. The set becomes a JSON array, in the set's
        // iteration order.
        map[catName] = hidden.toList()
        prefs[KEY_CH_HIDDEN] = toJson(map)
    }

suspend fun Context.saveFavorites(favorites: Set<String>) =
    ds.edit { it[KEY_FAVORITES] = toJson(favorites.toList()) }

suspend fun Context.saveFavoriteChannels(channels: List<Channel>) =
    ds.edit { it[KEY_FAVORITE_CHANNELS] = toJson(channels) }

// ── Bouquets CRUD ─────────────────────────────────────────────────────────────
suspend fun Context.loadBouquets(): List<Bouquet> =
    ds.data.first()[KEY_BOUQUETS]
        ?.let { runCatching {
            // Malformed or incompatible JSON gives an empty list rather than an exception.
            gson.fromJson<List<Bouquet>>(it, object : TypeToken<List<Bouquet>>() {}.type)
        }.getOrNull() }
        ?: emptyList()

suspend fun Context.saveBouquets(bouquets: List<Bouquet>) =
    ds.edit { it[KEY_BOUQUETS] = toJson(bouquets) }

// ── Reminders CRUD ────────────────────────────────────────────────────────────
suspend fun Context.loadReminders(): List<Reminder> =
    ds.data.first()[KEY_REMINDERS]
        ?.let { runCatching {
            gson.fromJson<List<Reminder>>(it, object : TypeToken<List<Reminder>>() {}.type)
        }.getOrNull() }
        ?: emptyList()
