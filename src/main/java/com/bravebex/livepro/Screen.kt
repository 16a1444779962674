package com.bravebex.livepro

import com.bravebex.livepro.data.WatchHistoryItem
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.screens.PlayerQueueItem

/**
 * Closed set of navigation targets, so a `when` over Screen is exhaustive without an else branch.
 * Objects compare by identity, data classes by their fields.
 */
sealed class Screen {
    object Welcome        : Screen()
    object Login          : Screen()
    object Home           : Screen()
    // Profilauswahl.
    object Profiles       : Screen()
    // Neben [url] wird der Player-Kontext (Wiedergabeliste + Startplatz
    // + ggf. Verlaufseintrag) durchgereicht.
    data class Player(
        val url: String,
        val title: String,
        val iconUrl: String = "",
        val queue:      List<PlayerQueueItem>? = null,
        val startIndex: Int = 0,
        // Verlaufseintrag, falls der Eintrag aus „Zuletzt angesehen" gestartet wird.
        val history: WatchHistoryItem? = null
    ) : Screen()
    // In-App-Suche.
    object Search         : Screen()
    // Einstellungen. Der optionale Parameter öffnet direkt den Update-Bereich.
    data class Settings(val openUpdate: Boolean = false) : Screen()
    // VOD-Detail-Screens.
    data class MovieDetail(val movie: VodStream, val categoryId: String = "") : Screen()
    /**
     * categoryId defaults to an empty string rather than null.
     */
    data class SeriesDetail(val series: SeriesItem, val categoryId: String = "") : Screen()
}
