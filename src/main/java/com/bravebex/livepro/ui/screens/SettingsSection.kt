/*
 * Declares the fixed set of settings sections as an enum. Each constant pairs a string resource id
 * for its label with a Material icon vector. Declaration order alone decides each constant's
 * ordinal and its place in entries.
 */
package com.bravebex.livepro.ui.screens

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.ui.graphics.vector.ImageVector

import com.bravebex.livepro.R

/** Secciones de la configuración (orden, etiqueta e icono). [labelRes] se resuelve a texto traducido en la capa de UI. */
internal enum class SettingsSection(@StringRes val labelRes: Int, val icon: ImageVector) {
    /**
     * PLAYLISTS is declared first, so its ordinal is 0; moving any of these lines changes the
     * ordinals and the order of entries.
     */
    PLAYLISTS(R.string.settings_section_playlists, Icons.Default.Subscriptions),
    LIVE_EVENTS(R.string.settings_section_live_events, Icons.Default.SportsSoccer),
    PLAYER(R.string.settings_section_player, Icons.Default.PlayCircleOutline),
    EPG(R.string.settings_section_epg, Icons.Default.CalendarMonth),
    STARTUP(R.string.settings_section_startup, Icons.Default.RocketLaunch),
    LANGUAGE(R.string.settings_section_language, Icons.Default.Language),
    RESET(R.string.settings_section_reset, Icons.Default.RestartAlt),
    UPDATE(R.string.settings_section_update, Icons.Default.SystemUpdate),
    /**
     * DEVICE closes the list at ordinal 8, so entries has nine members; a section added after it
     * would take ordinal 9.
     */
    DEVICE(R.string.settings_section_device, Icons.Default.Info)
}
