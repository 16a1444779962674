package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.bravebex.livepro.network.ActiveProfile
import java.io.File

private val gson = Gson()

private val KEY_SUBTITLE_STYLE      = stringPreferencesKey("subtitle_style")
private val KEY_PROFILES            = stringPreferencesKey("profiles")
private val KEY_TOMBSTONES          = stringPreferencesKey("playlist_tombstones")
private val KEY_LIVE_EVENTS         = stringPreferencesKey("live_events_prefs")

/** Clears all favorites (general, channels, movies, series). */
suspend fun Context.resetFavorites() = ds.edit { p ->
    listOf(KEY_FAVORITES, KEY_FAVORITE_CHANNELS, KEY_FAV_MOVIES, KEY_FAV_SERIES)
        .forEach(p::remove)
}

/** Clears the watch history and its saved playback positions. */
suspend fun Context.resetWatchHistory() = ds.edit { p ->
    listOf(KEY_WATCH_HISTORY, KEY_PLAYBACK_POS).forEach(p::remove)
}

/** Subtitle style resets to defaults. */
suspend fun Context.resetSubtitleStyle() = ds.edit { it.remove(KEY_SUBTITLE_STYLE) }

/** Clears the stored live-event preferences. */
suspend fun Context.resetLiveEventsPrefs() = ds.edit { it.remove(KEY_LIVE_EVENTS) }

/**
 * Forget a removed profile: drop it from the profile list and wipe every
 * namespaced key listed in PROFILE_KEY_BASES for it. Also adds the username
 * to the stored tombstones. Returns the remaining profiles.
 */
suspend fun Context.removeProfile(username: String): List<Profile> {
    val ns = ActiveProfile.nsOf(username)
    var remaining = emptyList<Profile>()
    // A missing or unparsable profile list counts as empty, so the stored list is then overwritten
    // with an empty one.
    ds.edit { p ->
        val cur = p[KEY_PROFILES]?.let { runCatching { fromJson<List<Profile>>(it) }.getOrNull() } ?: emptyList()
        // Usernames match ignoring case, so every case variant of the name is dropped.
        remaining = cur.filterNot { it.username.equals(username, ignoreCase = true) }
        p[KEY_PROFILES] = toJson(remaining)
        // Keys are the namespace, "__", then the base, e.g. "ns" and "favorites" give
        // "ns__favorites".
        for (base in PROFILE_KEY_BASES) p.remove(stringPreferencesKey("${ns}__$base"))
        // Record the removed username as a tombstone.
        val old = p[KEY_TOMBSTONES]?.let { runCatching { fromJson<List<String>>(it) }.getOrNull() } ?: emptyList()
        // The set drops exact duplicates only; the same name in another case is stored as a
        // separate tombstone.
        val dead = old.toMutableSet(); dead += username
        p[KEY_TOMBSTONES] = toJson(dead.toList())
    }
    // Per-profile EPG and search databases and the search timestamp file.
    runCatching { deleteDatabase("epg_$ns.db") }
    // Each cleanup runs on its own, so one failure does not skip the rest, and failures are
    // ignored.
    runCatching { deleteDatabase("search_$ns.db") }
    runCatching { File(filesDir, "search_ts_$ns.txt").delete() }
    return remaining
}
