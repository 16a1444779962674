package com.bravebex.livepro.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravebex.livepro.R
import com.bravebex.livepro.network.Episode
import com.bravebex.livepro.network.TmdbEpisodeDetail
import com.bravebex.livepro.network.buildEpisodeUrl
import com.bravebex.livepro.ui.theme.textTertiary

// ── Syne font family ─────────────────────────────────────────────────────────
private val SyneFont = FontFamily(
    Font(R.font.syne_regular,   FontWeight.Normal),
    Font(R.font.syne_medium,    FontWeight.Medium),
    Font(R.font.syne_bold,      FontWeight.Bold),
    Font(R.font.syne_extrabold, FontWeight.ExtraBold),
)

@Composable private fun MetaDotS() =
    Text("·", color = textTertiary, fontSize = 14.sp)

/**
 * Builds one queue item per episode, keeping the order of eps; an empty list gives an empty queue.
 * TMDB names are matched on episode number alone, and every item shares the series cover.
 */
private fun buildEpisodeQueue(
    eps: List<Episode>,
    tmdbEps: List<TmdbEpisodeDetail>,
    cover: String,
): List<PlayerQueueItem> = eps.map { ep ->
    // Falls back to the TMDB episode name when the provider's title is blank
    val title = ep.title.takeIf { it.isNotBlank() }
        ?: tmdbEps.firstOrNull { it.episodeNumber == ep.episodeNum }?.name?.takeIf { it.isNotEmpty() }
    // Season 1, episode 3 titled "Pilot" gives "S1E3 · Pilot"; with no usable title it gives just
    // "S1E3".
    PlayerQueueItem(
        url = buildEpisodeUrl(ep.id, ep.containerExtension),
        name = "S${ep.season}E${ep.episodeNum}" + if (!title.isNullOrBlank()) " · $title" else "",
        cover = cover,
    )
}
