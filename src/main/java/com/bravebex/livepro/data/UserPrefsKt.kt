package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

private val gson = Gson()

private val KEY_SUBTITLE_STYLE= stringPreferencesKey("subtitle_style")
private val KEY_MEDIA_TRACKS  = stringPreferencesKey("media_track_prefs")
private val KEY_PROFILES      = stringPreferencesKey("profiles")

// ── Subtitle Style ────────────────────────────────────────────────────────────

suspend fun Context.loadSubtitleStyle(): SubtitleStyle {
    val s = ds.data.first()[KEY_SUBTITLE_STYLE]
    return s?.let {
        // Unparseable JSON falls back to the default style instead of throwing.
        runCatching { gson.fromJson<SubtitleStyle>(it, object : TypeToken<SubtitleStyle>() {}.type) }.getOrNull()
    } ?: SubtitleStyle()
}

suspend fun Context.saveSubtitleStyle(style: SubtitleStyle): Preferences =
    ds.edit { it[KEY_SUBTITLE_STYLE] = toJson(style) }

// ── Media Track Prefs ─────────────────────────────────────────────────────────

suspend fun Context.loadMediaTrackPrefs(): MediaTrackPrefs {
    val s = ds.data.first()[KEY_MEDIA_TRACKS]
    return s?.let {
        runCatching { gson.fromJson<MediaTrackPrefs>(it, object : TypeToken<MediaTrackPrefs>() {}.type) }.getOrNull()
    } ?: MediaTrackPrefs()
}

suspend fun Context.saveMediaTrackPrefs(prefs: MediaTrackPrefs): Preferences =
    ds.edit { it[KEY_MEDIA_TRACKS] = toJson(prefs) }

// ── Resumo de reprodução (posição por id) ──────────────────────────────────────

suspend fun Context.savePlaybackPos(key: String, pos: PlaybackPos): Preferences =
    ds.edit { prefs ->
        val current = prefs[KEY_PLAYBACK_POS]?.let {
            // A missing or unparseable value becomes an empty map, so the next save rewrites the
            // stored map with only this one entry.
            runCatching { gson.fromJson<Map<String, PlaybackPos>>(it, object : TypeToken<Map<String, PlaybackPos>>() {}.type) }.getOrNull()
        } ?: emptyMap()
        val updated = current.toMutableMap()
        // Positions at 95% or more of the duration count as finished
        if (pos.durationMs > 0 && pos.positionMs >= pos.durationMs * 0.95) {
            // With durationMs 100000, any position from 95000 up removes the key; a durationMs of
            // 0 or less always stores the position.
            updated.remove(key)
        } else {
            updated[key] = pos
        }
        // Limit to 200 entries
        if (updated.size > 200) {
            // Over 200 entries, the ones with the smallest positionMs are dropped first, not the
            // oldest; with 203 entries, the three lowest positions go.
            val trimmed = updated.entries.sortedBy { it.value.positionMs }
                .take(updated.size - 200).map { it.key }
            trimmed.forEach { updated.remove(it) }
        }
        prefs[KEY_PLAYBACK_POS] = toJson(updated)
    }

// ── Profiles ──────────────────────────────────────────────────────────────────

suspend fun Context.loadProfiles(): List<Profile> {
    val s = ds.data.first()[KEY_PROFILES]
    return s?.let {
        runCatching { gson.fromJson<List<Profile>>(it, object : TypeToken<List<Profile>>() {}.type) }.getOrNull()
    } ?: emptyList()
}

suspend fun Context.replaceProfiles(list: List<Profile>): List<Profile> {
    ds.edit { it[KEY_PROFILES] = toJson(list) }
    // Hands back the same list once the write has finished.
    return list
}
