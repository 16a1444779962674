/*
 * Stores user settings, favourites, watch history, playback positions, profiles and the
 * per-profile layout of categories and channels in a single Preferences DataStore. Most values are
 * JSON strings written by one shared Gson instance; a few numbers and the start-up choice are
 * stored as plain strings. Loaders read one snapshot through data.first() and fall back to an
 * empty collection or a default object when a key is missing or its JSON fails to parse. Writers
 * run inside edit, and the ones that merge (channel maps, history, favourite toggles, tombstones,
 * profiles, positions) read, change and write back within that same edit call. Global keys are
 * shared by every profile. Profile-scoped keys are getters that call ActiveProfile.pkey on each
 * access, and removeProfile wipes those keys for one profile by rebuilding them from
 * PROFILE_KEY_BASES.
 */
package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravebex.livepro.network.ActiveProfile
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.core.edit
import com.bravebex.livepro.network.Channel
import java.io.File
import com.bravebex.livepro.network.AccountInfo

/**
 * The DataStore is declared once at top level for the file name "user_prefs", so every function
 * here reads and writes the same store instance.
 */
private val Context.ds by preferencesDataStore("user_prefs")
/**
 * One Gson instance is shared by every load and save, so all values use its default serialization
 * rules.
 */
private val gson = Gson()

/**
 * Builds a string key from the type and the id, with the type first. For example, playbackKey(42,
 * "MOVIE") gives "MOVIE_42".
 */
fun playbackKey(streamId: Int, type: String): String = "${type}_$streamId"

// --- keys globales (no dependen del perfil) ---
private val KEY_SUBTITLE_STYLE = stringPreferencesKey("subtitle_style")
/**
 * These keys are fixed strings. They are not passed through ActiveProfile, so their values are
 * shared by all profiles.
 */
private val KEY_MEDIA_TRACKS = stringPreferencesKey("media_track_prefs")
/**
 * Holds the whole profile list as one JSON array. addOrUpdateProfile, removeProfile and
 * replaceProfiles each rewrite it in full.
 */
private val KEY_PROFILES = stringPreferencesKey("profiles")
/**
 * Tombstones are kept as a JSON list of usernames. They are global, so they outlive the profile
 * they name.
 */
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
 * Each getter calls ActiveProfile.pkey when it is accessed, so the key is whatever that call
 * returns at the moment of use, not a value fixed when the file loads. PROFILE_KEY_BASES must list
 * every base used here, and also "account_info", because removeProfile wipes only the bases in
 * that list.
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

/**
 * Per-type history cap, as a named constant.
 */
private const val HISTORY_PER_TYPE = 30

// --- genérico ---
private inline fun <reified T> fromJson(s: String?): T? =
    s?.let { runCatching { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }.getOrNull() }

/**
 * Serializes any value, including lists, maps and data objects, with the shared Gson instance.
 */
private fun toJson(v: Any?): String = gson.toJson(v)

/** Ordena `list` según `order` (claves), conservando al final lo que no esté en `order`. */
fun <T> applyOrder(list: List<T>, order: List<String>, name: (T) -> String): List<T> {
    // Maps each key in order to its position. If a key appears twice, the later position wins,
    // because associate keeps the last value.
    val rank = order.withIndex().associate { it.value to it.index }
    // Names not in order get Int.MAX_VALUE. The sort is stable, so they keep their original
    // relative order at the end. Example: list [A,B,C,D] with order [C,A] gives [C,A,B,D].
    return list.sortedWith(compareBy { rank[name(it)] ?: Int.MAX_VALUE })
}

/** Quita los elementos cuyo nombre esté en `hidden`. */
fun <T> applyHidden(list: List<T>, hidden: Set<String>, name: (T) -> String): List<T> =
    list.filter { name(it) !in hidden }

/**
 * Reads order and hidden from the same snapshot, so the pair is consistent. Hidden names are
 * stored as a JSON list and turned into a set here.
 */
suspend fun Context.loadLiveCatPrefs(): Pair<List<String>, Set<String>> {
    val p = ds.data.first()
    return (fromJson<List<String>>(p[KEY_LIVE_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_LIVE_CAT_HIDDEN]) ?: emptyList()).toSet()
}

/**
 * Same read pattern as the live version, but using the movie category keys.
 */
suspend fun Context.loadMovCatPrefs(): Pair<List<String>, Set<String>> {
    val p = ds.data.first()
    return (fromJson<List<String>>(p[KEY_MOV_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_MOV_CAT_HIDDEN]) ?: emptyList()).toSet()
}

/**
 * Same read pattern again, using the series category keys.
 */
suspend fun Context.loadSerCatPrefs(): Pair<List<String>, Set<String>> {
    val p = ds.data.first()
    return (fromJson<List<String>>(p[KEY_SER_CAT_ORDER]) ?: emptyList()) to
            (fromJson<List<String>>(p[KEY_SER_CAT_HIDDEN]) ?: emptyList()).toSet()
}

// ── Canales por categoría (orden + ocultos) ──────────────────────
suspend fun Context.loadChannelPrefs(catName: String): Pair<List<String>, Set<String>> {
    val prefs = ds.data.first()
    // Channel order is stored as one map for the whole profile: category name to a list of channel
    // names. An unreadable map becomes empty, so every category falls back to its natural order.
    val order  = prefs[KEY_CH_ORDER]?.let  { runCatching { gson.fromJson<Map<String, List<String>>>(it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() } ?: emptyMap()
    val hidden = prefs[KEY_CH_HIDDEN]?.let { runCatching { gson.fromJson<Map<String, List<String>>>(it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() } ?: emptyMap()
    // A category with no entry in either map gets an empty order and an empty hidden set.
    return Pair(order[catName] ?: emptyList(), (hidden[catName] ?: emptyList()).toSet())
}

// ── Favoritos ────────────────────────────────────────────────────
suspend fun Context.loadFavorites(): Set<String> {
    val prefs = ds.data.first()
    // A missing key returns early. A value that fails to parse also ends as an empty set, via the
    // runCatching below.
    val raw = prefs[KEY_FAVORITES] ?: return emptySet()
    return runCatching {
        gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type)
    }.getOrNull()?.toSet() ?: emptySet()
}

/**
 * Whole Channel objects are stored as JSON, so the loaded channels are copies of how they looked
 * when saved.
 */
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
 * The set is written as a JSON list, and loadLiveCatPrefs turns it back into a set.
 */
suspend fun Context.saveLiveCatHidden(hidden: Set<String>) =
    ds.edit { it[KEY_LIVE_CAT_HIDDEN] = toJson(hidden.toList()) }

// ── Órdenes de películas ─────────────────────────────────────────
suspend fun Context.saveMovCatOrder(names: List<String>) =
    ds.edit { it[KEY_MOV_CAT_ORDER] = toJson(names) }

/**
 * Same list-for-set storage as the live hidden categories.
 */
suspend fun Context.saveMovCatHidden(hidden: Set<String>) =
    ds.edit { it[KEY_MOV_CAT_HIDDEN] = toJson(hidden.toList()) }

// ── Historial de reproducción ────────────────────────────────────
suspend fun Context.loadWatchHistory(): List<WatchHistoryItem> {
    // The stored list is newest first, because saveWatchHistoryItem always inserts at index 0.
    val prefs = ds.data.first()
    val raw = prefs[KEY_WATCH_HISTORY] ?: return emptyList()
    return runCatching {
        gson.fromJson<List<WatchHistoryItem>>(raw, object : TypeToken<List<WatchHistoryItem>>() {}.type)
    }.getOrNull() ?: emptyList()
}

// Preference helpers that keep lists and maps as JSON strings in DataStore.

suspend fun Context.saveSerCatOrder(names: List<String>) =
    ds.edit { it[KEY_SER_CAT_ORDER] = toJson(names) }

/**
 * Hidden series categories are stored the same way as live and movie ones.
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
        // Only this category's entry is replaced, and other categories in the map are kept. If the
        // stored JSON could not be read, the map written back holds only this category.
        map[catName] = names
        prefs[KEY_CH_ORDER] = toJson(map)
    }

suspend fun Context.saveChannelHidden(catName: String, hidden: Set<String>) =
    ds.edit { prefs ->
        val map = (prefs[KEY_CH_HIDDEN]
            ?.let { runCatching { gson.fromJson<Map<String, List<String>>>(
                it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() }
            ?: emptyMap()).toMutableMap()
        // Same merge as saveChannelOrder, but for the hidden map. The set is stored as a list.
        map[catName] = hidden.toList()
        prefs[KEY_CH_HIDDEN] = toJson(map)
    }

/**
 * Overwrites the whole favourites list with the given set.
 */
suspend fun Context.saveFavorites(favorites: Set<String>) =
    ds.edit { it[KEY_FAVORITES] = toJson(favorites.toList()) }

/**
 * Replaces the whole stored channel list. No merging with earlier values is done.
 */
suspend fun Context.saveFavoriteChannels(channels: List<Channel>) =
    ds.edit { it[KEY_FAVORITE_CHANNELS] = toJson(channels) }

// ── Bouquets CRUD ─────────────────────────────────────────────────────────────
suspend fun Context.loadBouquets(): List<Bouquet> =
    ds.data.first()[KEY_BOUQUETS]
        ?.let { runCatching {
            // A missing or unreadable value gives an empty list.
            gson.fromJson<List<Bouquet>>(it, object : TypeToken<List<Bouquet>>() {}.type)
        }.getOrNull() }
        ?: emptyList()

/**
 * Replaces the full bouquet list. Callers must pass the complete list, not just the changed
 * entries.
 */
suspend fun Context.saveBouquets(bouquets: List<Bouquet>) =
    ds.edit { it[KEY_BOUQUETS] = toJson(bouquets) }

// ── Reminders CRUD ────────────────────────────────────────────────────────────
suspend fun Context.loadReminders(): List<Reminder> =
    ds.data.first()[KEY_REMINDERS]
        ?.let { runCatching {
            // A missing or unreadable value gives an empty list.
            gson.fromJson<List<Reminder>>(it, object : TypeToken<List<Reminder>>() {}.type)
        }.getOrNull() }
        ?: emptyList()

/**
 * Replaces the full reminder list in one write.
 */
suspend fun Context.saveReminders(reminders: List<Reminder>) =
    ds.edit { it[KEY_REMINDERS] = toJson(reminders) }

/**
 * Read, dedupe, insert and cap all happen inside one edit, so the history is rebuilt from the
 * stored value in a single write.
 */
suspend fun Context.saveWatchHistoryItem(item: WatchHistoryItem) =
    ds.edit { prefs ->
        val json = prefs[KEY_WATCH_HISTORY]
        // A stored value that fails to parse is treated as no history, so the rewrite below starts
        // over with just the new item.
        val list = if (json != null) {
            runCatching { fromJson<List<WatchHistoryItem>>(json) }.getOrNull()
        } else null
        val current = list.orEmpty().toMutableList()
        // Drop the same stream, and for series any earlier episode of the same show
        current.removeAll { h ->
            h.url == item.url ||
                (item.type == "SERIES" && h.type == "SERIES" &&
                    item.mediaId.isNotEmpty() && h.mediaId == item.mediaId)
        }
        // The new item goes to the front, which keeps the list newest first. That order matters
        // for the per-type cap and for loadRecentByType.
        current.add(0, item)
        // Keep at most 30 entries per type, newest first
        val counts = HashMap<String, Int>()
        // The capacity of 90 is only a starting size. The list can grow past it if there are more
        // than three types.
        val limited = ArrayList<WatchHistoryItem>(90)
        for (h in current) {
            val n = counts.getOrDefault(h.type, 0)
            // Entries are walked newest first, so once a type reaches 30 its older entries are
            // dropped. Example: 30 MOVIE entries plus a new movie gives 31, and the oldest movie
            // is removed.
            if (n < 30) {
                limited.add(h)
                counts[h.type] = n + 1
            }
        }
        prefs[KEY_WATCH_HISTORY] = toJson(limited)
    }

suspend fun Context.loadLastLiveCatId(): String? {
    val p = ds.data.first()
    // An empty stored string is treated the same as no saved category.
    return p[KEY_LIVE_LAST_CAT]?.takeIf { it.isNotEmpty() }
}

/**
 * Stored as a raw string, not JSON.
 */
suspend fun Context.saveLastLiveCatId(catId: String) =
    ds.edit { it[KEY_LIVE_LAST_CAT] = catId }

/**
 * Filters the full history, so the result keeps newest-first order. The default limit of 30
 * matches the per-type cap kept on save.
 */
suspend fun Context.loadRecentByType(type: String, limit: Int = 30): List<WatchHistoryItem> {
    return loadWatchHistory()
        .filter { it.type == type }
        .take(limit)
}


suspend fun Context.loadFavMovies(): List<FavoriteMovie> {
    val prefs = ds.data.first()
    val json  = prefs[KEY_FAV_MOVIES] ?: return emptyList()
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

/**
 * Loads and parses the whole movie favourites list on every call.
 */
suspend fun Context.isFavMovie(id: Int) =
    loadFavMovies().any { it.id == id }

/**
 * Matches on seriesId, the same field that toggleFavSeries uses for identity.
 */
suspend fun Context.isFavSeries(seriesId: Int): Boolean =
    loadFavSeries().any { it.seriesId == seriesId }

/**
 * nowFav is set inside the edit lambda and returned afterwards, so the result reflects the list as
 * it was read inside the edit.
 */
suspend fun Context.toggleFavMovie(item: FavoriteMovie): Boolean {
    var nowFav = false
    ds.edit { prefs ->
        val cur  = prefs[KEY_FAV_MOVIES]
                       ?.let { runCatching { fromJson<List<FavoriteMovie>>(it) }.getOrNull() }
                       .orEmpty()
                       .toMutableList()
        // Removal drops every entry with this id. Additions go to the front, so the newest
        // favourite comes first.
        if (cur.any { it.id == item.id }) { cur.removeAll { it.id == item.id } ; nowFav = false }
        else                              { cur.add(0, item)                   ; nowFav = true  }
        prefs[KEY_FAV_MOVIES] = toJson(cur)
    }
    return nowFav
}

/**
 * Works like toggleFavMovie, but series are identified by seriesId instead of id.
 */
suspend fun Context.toggleFavSeries(item: FavoriteSeries): Boolean {
    var nowFav = false
    ds.edit { prefs ->
        val cur  = prefs[KEY_FAV_SERIES]
                       ?.let { runCatching { fromJson<List<FavoriteSeries>>(it) }.getOrNull() }
                       .orEmpty()
                       .toMutableList()
        if (cur.any { it.seriesId == item.seriesId }) { cur.removeAll { it.seriesId == item.seriesId } ; nowFav = false }
        else                                          { cur.add(0, item)                               ; nowFav = true  }
        prefs[KEY_FAV_SERIES] = toJson(cur)
    }
    return nowFav
}

// ── Playback Positions ────────────────────────────────────────────────────────

suspend fun Context.loadPlaybackPositions(): Map<String, PlaybackPos> {
    // Positions are stored as one map, keyed by the caller's string key (for example a playbackKey
    // value).
    val prefs = ds.data.first()
    val json  = prefs[KEY_PLAYBACK_POS] ?: return emptyMap()
    return runCatching {
        gson.fromJson<Map<String, PlaybackPos>>(json, object : TypeToken<Map<String, PlaybackPos>>() {}.type)
    }.getOrNull() ?: emptyMap()
}

/**
 * Parses the full map each time, so repeated lookups cost a full read each.
 */
suspend fun Context.getPlaybackPos(key: String): PlaybackPos? =
    loadPlaybackPositions()[key]

// -------- Listas "muertas" --------

suspend fun Context.loadTombstones(): List<String> {
    // A missing or unreadable value gives an empty list.
    val prefs = ds.data.first()
    val json = prefs[KEY_TOMBSTONES]
    return json?.let {
        runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(it, type)
        }.getOrNull()
    } ?: emptyList()
}

/**
 * Returns the Preferences snapshot produced by edit, not the tombstone list.
 */
suspend fun Context.addTombstone(username: String): Preferences {
    return ds.edit { prefs ->
        val json = prefs[KEY_TOMBSTONES]
        val current = json?.let {
            runCatching {
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(it, type)
            }.getOrNull()
        } ?: emptyList()

        // Converting to a set drops exact duplicates while keeping first-seen order. The
        // comparison is case-sensitive.
        val newSet = (current + username).toSet()
        prefs[KEY_TOMBSTONES] = toJson(newSet.toList())
    }
}

/**
 * Removes the key entirely, so loadTombstones then returns an empty list.
 */
suspend fun Context.clearTombstones(): Preferences {
    return ds.edit { prefs ->
        prefs.remove(KEY_TOMBSTONES)
    }
}

/**
 * result is filled inside the edit so the caller gets exactly the list that was written.
 */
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
        // Usernames are matched without regard to case. An update replaces the entry in its
        // existing position and takes the new profile's username spelling.
        val idx = mutable.indexOfFirst { it.username.equals(profile.username, ignoreCase = true) }
        if (idx >= 0) {
            // ✅ nunca borrar addedAt al actualizar
            val prev = mutable[idx]
            // Keeps the original addedAt, so updating a profile never changes when it was first
            // added.
            mutable[idx] = profile.copy(addedAt = prev.addedAt)
        } else {
            // New profiles are appended, so the list keeps the order in which profiles were added.
            mutable.add(profile)
        }

        result = mutable
        prefs[KEY_PROFILES] = toJson(result)
    }
    return result
}

/**
 * A missing or unreadable value yields a default LiveEventsPrefs().
 */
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

/**
 * Overwrites the stored value with the full object.
 */
suspend fun Context.saveLiveEventsPrefs(prefs: LiveEventsPrefs): Preferences {
    return ds.edit { store ->
        store[KEY_LIVE_EVENTS] = toJson(prefs)
    }
}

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
    // The namespace is computed once from the given username. It names both the wiped keys and the
    // deleted files, so all of them follow the same profile.
    val ns = ActiveProfile.nsOf(username)
    var remaining = emptyList<Profile>()
    // Profile removal, key wiping and the tombstone update all happen in one edit call.
    ds.edit { p ->
        val cur = p[KEY_PROFILES]?.let { runCatching { fromJson<List<Profile>>(it) }.getOrNull() } ?: emptyList()
        // The match ignores case, like addOrUpdateProfile, but ns and the tombstone use the
        // username exactly as passed in.
        remaining = cur.filterNot { it.username.equals(username, ignoreCase = true) }
        p[KEY_PROFILES] = toJson(remaining)
        // Rebuilds each scoped key as ns + "__" + base. Because "account_info" is in the list,
        // this also removes the key that accountInfoKey builds.
        for (base in PROFILE_KEY_BASES) p.remove(stringPreferencesKey("${ns}__$base"))
        // Record the removed username as a tombstone.
        val old = p[KEY_TOMBSTONES]?.let { runCatching { fromJson<List<String>>(it) }.getOrNull() } ?: emptyList()
        // Using a set means removing the same username twice records only one tombstone.
        val dead = old.toMutableSet(); dead += username
        p[KEY_TOMBSTONES] = toJson(dead.toList())
    }
    // Per-profile EPG and search databases and the search timestamp file.
    runCatching { deleteDatabase("epg_$ns.db") }
    // These cleanup calls run after the edit has finished. Each is wrapped on its own, so one
    // failure does not stop the next.
    runCatching { deleteDatabase("search_$ns.db") }
    runCatching { File(filesDir, "search_ts_$ns.txt").delete() }
    return remaining
}

// ── Subtitle Style ────────────────────────────────────────────────────────────

suspend fun Context.loadSubtitleStyle(): SubtitleStyle {
    // A missing or unreadable value falls back to SubtitleStyle().
    val s = ds.data.first()[KEY_SUBTITLE_STYLE]
    return s?.let {
        runCatching { gson.fromJson<SubtitleStyle>(it, object : TypeToken<SubtitleStyle>() {}.type) }.getOrNull()
    } ?: SubtitleStyle()
}

suspend fun Context.saveSubtitleStyle(style: SubtitleStyle): Preferences =
    ds.edit { it[KEY_SUBTITLE_STYLE] = toJson(style) }

// ── Media Track Prefs ─────────────────────────────────────────────────────────

suspend fun Context.loadMediaTrackPrefs(): MediaTrackPrefs {
    // A missing or unreadable value falls back to MediaTrackPrefs().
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
            runCatching { gson.fromJson<Map<String, PlaybackPos>>(it, object : TypeToken<Map<String, PlaybackPos>>() {}.type) }.getOrNull()
        } ?: emptyMap()
        // Copies the stored map so that the entry for this key can be changed or removed.
        val updated = current.toMutableMap()
        // Positions at 95% or more of the duration count as finished
        if (pos.durationMs > 0 && pos.positionMs >= pos.durationMs * 0.95) {
            // Example: durationMs 100_000 with positionMs 95_000 meets the 95% mark, so the key is
            // removed. A durationMs of 0 or less always keeps the position.
            updated.remove(key)
        } else {
            updated[key] = pos
        }
        // Limit to 200 entries
        if (updated.size > 200) {
            // When the map holds more than 200 entries, the extra ones with the smallest
            // positionMs are removed. Example: 203 entries drop the 3 lowest positions.
            val trimmed = updated.entries.sortedBy { it.value.positionMs }
                .take(updated.size - 200).map { it.key }
            trimmed.forEach { updated.remove(it) }
        }
        prefs[KEY_PLAYBACK_POS] = toJson(updated)
    }

// ── Profiles ──────────────────────────────────────────────────────────────────

suspend fun Context.loadProfiles(): List<Profile> {
    // A missing or unreadable value gives an empty profile list.
    val s = ds.data.first()[KEY_PROFILES]
    return s?.let {
        runCatching { gson.fromJson<List<Profile>>(it, object : TypeToken<List<Profile>>() {}.type) }.getOrNull()
    } ?: emptyList()
}

/**
 * Writes the given list as is. Unlike addOrUpdateProfile, it does not keep addedAt or match
 * usernames.
 */
suspend fun Context.replaceProfiles(list: List<Profile>): List<Profile> {
    ds.edit { it[KEY_PROFILES] = toJson(list) }
    return list
}


// ── Seek step ──────────────────────────────────────────────────────────────
suspend fun Context.loadSeekStepMs(): Long =
    ds.data.first()[KEY_SEEK_STEP]?.toLongOrNull() ?: 10_000L

/**
 * Stored as a decimal string. The loader falls back to 10_000 ms when the value is missing or not
 * a valid Long.
 */
suspend fun Context.saveSeekStepMs(ms: Long): Preferences =
    ds.edit { it[KEY_SEEK_STEP] = ms.toString() }

// ── EPG offset (minutes) ───────────────────────────────────────────────────
suspend fun Context.loadEpgOffsetMin(): Int =
    ds.data.first()[KEY_EPG_OFFSET]?.toIntOrNull() ?: 0

/**
 * Stored as a string of minutes. The loader returns 0 when the value is missing or not a valid
 * Int.
 */
suspend fun Context.saveEpgOffsetMin(minutes: Int): Preferences =
    ds.edit { it[KEY_EPG_OFFSET] = minutes.toString() }

// ── Start-up screen ────────────────────────────────────────────────────────
suspend fun Context.loadStartupScreen(): StartupScreen {
    // Any unknown or missing value, including "dashboard", maps to DASHBOARD.
    val s = ds.data.first()[KEY_STARTUP]
    return when (s) {
        "live"         -> StartupScreen.LIVE
        "last_channel" -> StartupScreen.LAST_CHANNEL
        else           -> StartupScreen.DASHBOARD
    }
}

suspend fun Context.saveStartupScreen(screen: StartupScreen): Preferences =
    ds.edit {
        // These strings must match the ones loadStartupScreen checks, or a saved choice reads back
        // as DASHBOARD.
        it[KEY_STARTUP] = when (screen) {
            StartupScreen.LIVE         -> "live"
            StartupScreen.LAST_CHANNEL -> "last_channel"
            StartupScreen.DASHBOARD    -> "dashboard"
        }
    }

// ── Account info ───────────────────────────────────────────────────────────
// A stored value that fails to parse yields null.
suspend fun Context.loadAccountInfo(username: String): AccountInfo? =
    ds.data.first()[accountInfoKey(username)]
        ?.let {
            // The key comes from the username passed in, not from the active profile, so any
            // profile's account info can be read.
            runCatching {
                gson.fromJson<AccountInfo>(it, object : TypeToken<AccountInfo>() {}.type)
            }.getOrNull()
        }

/**
 * Writes under the username's namespace. removeProfile clears this key through its "account_info"
 * base.
 */
suspend fun Context.saveAccountInfo(username: String, info: AccountInfo): Preferences =
    ds.edit { it[accountInfoKey(username)] = toJson(info) }

// ── Reset ──────────────────────────────────────────────────────────────────
suspend fun Context.resetCategoryAndChannelOrder(): Preferences =
    ds.edit { prefs ->
        listOf(
            KEY_LIVE_CAT_ORDER, KEY_LIVE_CAT_HIDDEN,
            KEY_MOV_CAT_ORDER,  KEY_MOV_CAT_HIDDEN,
            KEY_SER_CAT_ORDER,  KEY_SER_CAT_HIDDEN,
            KEY_CH_ORDER,       KEY_CH_HIDDEN
        ).forEach { prefs.remove(it) }
    }
