package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

private val gson = Gson()
private val KEY_PROFILES = stringPreferencesKey("profiles")
private val KEY_TOMBSTONES = stringPreferencesKey("playlist_tombstones")
private val KEY_LIVE_EVENTS = stringPreferencesKey("live_events_prefs")

// -------- Listas "muertas" --------

suspend fun Context.loadTombstones(): List<String> {
    val prefs = ds.data.first()
    val json = prefs[KEY_TOMBSTONES]
    // Unreadable JSON is treated as no tombstones rather than an error.
    val list = json?.let {
        runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(it, type)
        }.getOrNull()
    } ?: emptyList()

    return list
}

suspend fun Context.addTombstone(username: String): Preferences {
    return ds.edit { prefs ->
        val json = prefs[KEY_TOMBSTONES]
        val current = json?.let {
            runCatching {
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(it, type)
            }.getOrNull()
        } ?: emptyList()

        // toSet drops duplicates and keeps first-seen order, so re-adding a name leaves the list
        // unchanged. The match is case-sensitive, unlike profiles.
        val newSet = (current + username).toSet()
        prefs[KEY_TOMBSTONES] = toJson(newSet.toList())
    }
}

suspend fun Context.clearTombstones(): Preferences {
    return ds.edit { prefs ->
        prefs.remove(KEY_TOMBSTONES)
    }
}

suspend fun Context.addOrUpdateProfile(profile: Profile): List<Profile> {
    var result = emptyList<Profile>()
    ds.edit { prefs ->
        val json = prefs[KEY_PROFILES]
        val list = json?.let {
            runCatching {
                val type = object : TypeToken<List<Profile>>() {}.type
                gson.fromJson<List<Profile>>(it, type)
            }.getOrNull()
        } ?: emptyList()

        val mutable = list.toMutableList()
        // Usernames are matched ignoring case, so this updates rather than duplicates a profile
        // whose name differs only in case.
        val idx = mutable.indexOfFirst { it.username.equals(profile.username, ignoreCase = true) }
        if (idx >= 0) {
            // ✅ nunca borrar addedAt al actualizar
            val prev = mutable[idx]
            // The entry keeps its position and original addedAt; every other field comes from the
            // new profile.
            mutable[idx] = profile.copy(addedAt = prev.addedAt)
        } else {
            mutable.add(profile)
        }

        // Captured inside the edit block so the caller gets the exact list that was written.
        result = mutable
        prefs[KEY_PROFILES] = toJson(result)
    }
    return result
}

suspend fun Context.loadLiveEventsPrefs(): LiveEventsPrefs {
    val prefs = ds.data.first()
    val json = prefs[KEY_LIVE_EVENTS]
    return json?.let {
        runCatching {
            val type = object : TypeToken<LiveEventsPrefs>() {}.type
            gson.fromJson<LiveEventsPrefs>(it, type)
        }.getOrNull()
    } ?: LiveEventsPrefs()
}

suspend fun Context.saveLiveEventsPrefs(prefs: LiveEventsPrefs): Preferences {
    return ds.edit { store ->
        store[KEY_LIVE_EVENTS] = toJson(prefs)
    }
}
