package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravebex.livepro.network.ActiveProfile
import kotlinx.coroutines.flow.first

/**
 * Global and per-profile keys all live in this one "user_prefs" file.
 */
private val Context.ds by preferencesDataStore("user_prefs")
private val gson = Gson()

/**
 * Example: streamId 42 with type "movie" gives "movie_42".
 */
fun playbackKey(streamId: Int, type: String): String = "${type}_$streamId"

// --- keys globales (no dependen del perfil) ---
private val KEY_SUBTITLE_STYLE = stringPreferencesKey("subtitle_style")
/**
 * These keys are shared by every profile.
 */
private val KEY_MEDIA_TRACKS = stringPreferencesKey("media_track_prefs")
private val KEY_PROFILES = stringPreferencesKey("profiles")
private val KEY_TOMBSTONES = stringPreferencesKey("playlist_tombstones")
private val KEY_SEEK_STEP = stringPreferencesKey("seek_step_ms")
private val KEY_LIVE_EVENTS = stringPreferencesKey("live_events_prefs")
private val KEY_STARTUP = stringPreferencesKey("startup_screen")

// --- keys con namespace del perfil activo; se recalculan en cada acceso. ---
private val PROFILE_KEY_BASES = listOf(
    "live_cat_order", "live_cat_hidden",
    "mov_cat_order", "mov_cat_hidden",
    "ser_cat_order", "ser_cat_hidden",
    "ch_order", "ch_hidden", "favorites", "favorite_channels", "bouquets",
    "watch_history", "fav_movies", "fav_series", "playback_pos", "live_last_cat",
    "epg_offset_min", "account_info", "reminders",
)
/**
 * These are getters, not cached vals, so each access asks ActiveProfile again. Switching profile
 * then reads and writes that profile's keys. A stored val would keep the profile active at first
 * use.
 */
private val KEY_LIVE_CAT_ORDER: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("live_cat_order"))
private val KEY_LIVE_CAT_HIDDEN: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("live_cat_hidden"))
private val KEY_MOV_CAT_ORDER: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("mov_cat_order"))
private val KEY_MOV_CAT_HIDDEN: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("mov_cat_hidden"))
private val KEY_SER_CAT_ORDER: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("ser_cat_order"))
private val KEY_SER_CAT_HIDDEN: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("ser_cat_hidden"))
private val KEY_CH_ORDER: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("ch_order"))
private val KEY_CH_HIDDEN: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("ch_hidden"))
private val KEY_FAVORITES: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("favorites"))
private val KEY_FAVORITE_CHANNELS: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("favorite_channels"))
private val KEY_BOUQUETS: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("bouquets"))
private val KEY_WATCH_HISTORY: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("watch_history"))
private val KEY_FAV_MOVIES: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("fav_movies"))
private val KEY_FAV_SERIES: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("fav_series"))
private val KEY_PLAYBACK_POS: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("playback_pos"))
private val KEY_LIVE_LAST_CAT: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("live_last_cat"))
private val KEY_EPG_OFFSET: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("epg_offset_min"))
private val KEY_REMINDERS: Preferences.Key<String> get() = stringPreferencesKey(ActiveProfile.pkey("reminders"))
// Clave namespaceada también por el usuario.
private fun accountInfoKey(username: String) =
    stringPreferencesKey(ActiveProfile.nsOf(username) + "__account_info")

private const val HISTORY_PER_TYPE = 30

// --- genérico ---
private inline fun <reified T> fromJson(s: String?): T? =
    s?.let { runCatching { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }.getOrNull() }

/**
 * Gson writes a null value as the text "null".
 */
private fun toJson(v: Any?): String = gson.toJson(v)

/** Ordena `list` según `order` (claves), conservando al final lo que no esté en `order`. */
fun <T> applyOrder(list: List<T>, order: List<String>, name: (T) -> String): List<T> {
    // Unlisted items rank Int.MAX_VALUE, and sortedWith is stable, so they keep their input order
    // after the listed ones. Example: list [A,B,C] with order [C,A] gives [C,A,B]. If a key
    // appears twice in order, associate keeps its last index.
    val rank = order.withIndex().associate { it.value to it.index }
    return list.sortedWith(compareBy { rank[name(it)] ?: Int.MAX_VALUE })
}

/** Quita los elementos cuyo nombre esté en `hidden`. */
fun <T> applyHidden(list: List<T>, hidden: Set<String>, name: (T) -> String): List<T> =
    list.filter { name(it) !in hidden }

suspend fun Context.loadLiveCatPrefs(): Pair<List<String>, Set<String>> {
    // A single snapshot is read, so order and hidden come from the same stored state.
    val p = ds.data.first()
    // A missing or unparsable value falls back to empty, so nothing is reordered or hidden. Hidden
    // is stored as a JSON list and turned into a set, which drops duplicates.
    return (fromJson<List<String>>(p[KEY_LIVE_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_LIVE_CAT_HIDDEN]) ?: emptyList()).toSet()
}

suspend fun Context.loadMovCatPrefs(): Pair<List<String>, Set<String>> {
    val p = ds.data.first()
    return (fromJson<List<String>>(p[KEY_MOV_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_MOV_CAT_HIDDEN]) ?: emptyList()).toSet()
}

suspend fun Context.loadSerCatPrefs(): Pair<List<String>, Set<String>> {
    val p = ds.data.first()
    return (fromJson<List<String>>(p[KEY_SER_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_SER_CAT_HIDDEN]) ?: emptyList()).toSet()
}
