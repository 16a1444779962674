package com.bravebex.livepro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravebex.livepro.network.AccountInfo
import kotlinx.coroutines.flow.first

private val gson = Gson()

/**
 * Values are kept as strings, so load parses them and uses 10,000 ms when the key is missing or
 * not a number.
 */
private val KEY_SEEK_STEP = stringPreferencesKey("seek_step_ms")
private val KEY_STARTUP   = stringPreferencesKey("startup_screen")

// ── Seek step ──────────────────────────────────────────────────────────────
suspend fun Context.loadSeekStepMs(): Long =
    ds.data.first()[KEY_SEEK_STEP]?.toLongOrNull() ?: 10_000L

suspend fun Context.saveSeekStepMs(ms: Long): Preferences =
    ds.edit { it[KEY_SEEK_STEP] = ms.toString() }

// ── EPG offset (minutes) ───────────────────────────────────────────────────
suspend fun Context.loadEpgOffsetMin(): Int =
    ds.data.first()[KEY_EPG_OFFSET]?.toIntOrNull() ?: 0

/**
 * Load returns 0 minutes when the key is absent or not an integer.
 */
suspend fun Context.saveEpgOffsetMin(minutes: Int): Preferences =
    ds.edit { it[KEY_EPG_OFFSET] = minutes.toString() }

// ── Start-up screen ────────────────────────────────────────────────────────
suspend fun Context.loadStartupScreen(): StartupScreen {
    val s = ds.data.first()[KEY_STARTUP]
    // Anything unrecognised, including a missing key or "dashboard", falls back to DASHBOARD.
    return when (s) {
        "live"         -> StartupScreen.LIVE
        "last_channel" -> StartupScreen.LAST_CHANNEL
        else           -> StartupScreen.DASHBOARD
    }
}

suspend fun Context.saveStartupScreen(screen: StartupScreen): Preferences =
    ds.edit {
        // These strings must stay in step with the load mapping; a renamed value already on disk
        // no longer matches and loads as DASHBOARD.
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
            runCatching {
                gson.fromJson<AccountInfo>(it, object : TypeToken<AccountInfo>() {}.type)
            }.getOrNull()
        }

/**
 * The key is built from the username, so each account keeps its own entry.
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
