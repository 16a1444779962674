/*
 * Renders a series detail page driven by a SeriesDetailViewModel. Once per series id the screen
 * calls vm.load, then reacts to three flows: episode state, TMDB series detail and TMDB episodes
 * keyed by season. These fill the header, the season pills and the episode row. Saved playback
 * positions are read once from the context and give the resume target, the most recently updated
 * episode. That target picks the starting season and scroll position, but only after both
 * positions and episode data are present. Playback goes through onPlayEpisode with a queue from
 * buildEpisodeQueue, a start index and the series id.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.data.FavoriteSeries
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.toggleFavSeries
import com.bravebex.livepro.data.isFavSeries
import com.bravebex.livepro.data.loadPlaybackPositions
import com.bravebex.livepro.network.Episode
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.TmdbEpisodeDetail
import com.bravebex.livepro.network.tmdbBackdropUrl
import com.bravebex.livepro.ui.components.GenrePill
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.components.detailScrim
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.canvas
import com.bravebex.livepro.ui.theme.gold
import com.bravebex.livepro.ui.theme.surfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary
import com.bravebex.livepro.ui.theme.LocalIsTv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import com.bravebex.livepro.network.tmdbStillUrl
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.brandBlueBright
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.bravebex.livepro.network.buildEpisodeUrl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravebex.livepro.network.TmdbSeriesDetail
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import android.content.Context

/**
 * Sorozat-adatlap: backdrop + poszter, metaadatok, lejátszás/kedvenc gombok,
 * szezonváltó és vízszintes epizódsor.
 */
@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    onPlayEpisode: (List<PlayerQueueItem>, Int, Int) -> Unit,
    onBack: () -> Unit,
    vm: SeriesDetailViewModel = viewModel(),
) {
    // System back is intercepted while this screen is composed and sent to onBack, so the caller
    // decides what leaving means.
    BackHandler { onBack() }
    val episodeState by vm.episodes.collectAsStateWithLifecycle()
    val tmdb by vm.tmdb.collectAsStateWithLifecycle()
    val tmdbEpsBySeason by vm.tmdbEpisodesBySeason.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Coil's process-wide loader is passed to every AsyncImage below, so they share one cache.
    val imageLoader = SingletonImageLoader.get(context)
    val scope = rememberCoroutineScope()
    val isTv = LocalIsTv.current

    val seriesId = series.seriesId
    // Keyed on seriesId so a different series starts unmarked until the effect below reads the
    // stored flag.
    var isFav by remember(seriesId) { mutableStateOf(false) }
    // Runs again only when seriesId changes, not on every recomposition; the favourite flag is
    // read after vm.load returns within the same effect.
    LaunchedEffect(seriesId) {
        vm.load(series)
        isFav = context.isFavSeries(seriesId)
    }

    val playFocus = remember { FocusRequester() }
    // requestFocus throws when the requester is not yet attached to a focusable node, so the
    // failure is swallowed and the play button simply starts unfocused.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    // Mentett lejátszási pozíciók; egyszer töltődnek be.
    var positions by remember { mutableStateOf<Map<String, PlaybackPos>>(emptyMap()) }
    // A separate flag is needed because an empty map is also a valid loaded result; without it the
    // initial-season logic could not tell "not loaded yet" from "no history".
    var positionsLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        positions = context.loadPlaybackPositions()
        // Set after positions is assigned, so code that waits on this flag sees the loaded map.
        positionsLoaded = true
    }

    // Any state other than Ready yields no info, so the seasons and episodes derived below come
    // out empty.
    val ready = episodeState as? SeriesDetailViewModel.EpisodeState.Ready
    val info = ready?.info
    // Season keys are sorted ascending so the pills appear in order, e.g. keys {3, 1, 2} give [1,
    // 2, 3].
    val sortedSeasons = info?.episodes?.keys?.sorted() ?: emptyList()
    // Resets to the lowest season whenever info changes; 1 is used when there are no seasons,
    // which matches no key until info arrives.
    var selectedSeason by remember(info) { mutableIntStateOf(sortedSeasons.firstOrNull() ?: 1) }

    // A legfrissebben nézett epizód szezon+index — a „Tovább" gomb és az automatikus ugrás.
    // Ha nincs korábbi nézés, null.
    val resumeTarget = remember(info, positions) {
        // Starts at Long.MIN_VALUE so any saved timestamp wins the first comparison.
        var best: Triple<Int?, Int?, Long> = Triple(null, null, Long.MIN_VALUE)
        info?.episodes?.forEach { (season, eps) ->
            eps.forEachIndexed { idx, ep ->
                val updatedAt = positions["VOD_" + ep.id]?.updatedAt ?: return@forEachIndexed
                // Strictly greater, so on equal timestamps the episode met first in iteration
                // order is kept. Example: season 1 index 0 at 200 and season 2 index 3 at 500 give
                // (2, 3).
                if (updatedAt > best.third) best = Triple(season, idx, updatedAt)
            }
        }
        // The pair is (season key, index within that season's list), not an episode number.
        if (best.first != null && best.second != null) {
            val s = best.first as Int
            val i = best.second as Int
            s to i
        } else null
    }
    // Keyed on info so a newly loaded episode list gets one fresh chance to jump to the resume
    // season.
    var initialSeasonApplied by remember(info) { mutableStateOf(false) }
    LaunchedEffect(info, positionsLoaded) {
        // Waits for both the Ready state and the loaded positions; applying earlier would lock in
        // the first season before the history is known. The flag makes this one-shot, so a season
        // the user picks later is not overridden.
        if (!initialSeasonApplied && ready != null && positionsLoaded) {
            resumeTarget?.let { selectedSeason = it.first }
            initialSeasonApplied = true
        }
    }

    // TMDB-epizódleírások: a kiválasztott szezon betöltése.
    LaunchedEffect(selectedSeason, tmdb?.id) {
        // No TMDB match, or a non-positive id, means no episode metadata request.
        val tid = tmdb?.id ?: return@LaunchedEffect
        // Fires on every season switch and when the TMDB id first arrives; whether an already
        // loaded season is fetched again is left to the view model.
        if (tid > 0) vm.loadTmdbSeason(tid, selectedSeason)
    }

    // A missing season key yields an empty list, which the episode area shows as the no-episodes
    // message.
    val episodes = info?.episodes?.get(selectedSeason) ?: emptyList()
    val episodeTmdb = tmdbEpsBySeason[selectedSeason].orEmpty()
    // The series from the loaded info is preferred over the one passed in.
    val full = info?.series ?: series
    // Rebuilt only when the episodes, series or TMDB data change, so queue titles pick up TMDB
    // names once they arrive.
    val episodeQueue = remember(episodes, full, episodeTmdb) {
        buildEpisodeQueue(episodes, episodeTmdb, full.cover)
    }
    // A folytatandó epizód szezonjának lejátszási sora.
    val resumeQueue = remember(resumeTarget, info, tmdbEpsBySeason, full) {
        // Built from the resume season rather than the selected one, because the user may be
        // browsing a different season when pressing continue.
        val target = resumeTarget ?: return@remember emptyList()
        val eps = info?.episodes?.get(target.first) ?: emptyList()
        buildEpisodeQueue(eps, tmdbEpsBySeason[target.first].orEmpty(), full.cover)
    }

    val episodesListState = rememberLazyListState()
    // One-shot per info, like initialSeasonApplied, so the list is not pulled back after the user
    // scrolls.
    var resumeScrolled by remember(info) { mutableStateOf(false) }
    LaunchedEffect(selectedSeason, episodes, resumeTarget) {
        val target = resumeTarget ?: return@LaunchedEffect
        // Scrolls only while the resume season is the one on screen and its episodes are present.
        if (resumeScrolled || selectedSeason != target.first || episodes.isEmpty()) return@LaunchedEffect
        // An out-of-range index leaves resumeScrolled false, so a later episodes update can still
        // trigger the scroll.
        if (target.second < episodes.size) {
            // Any exception from scrollToItem is swallowed and the flag is still set, so the jump
            // is tried once.
            runCatching { episodesListState.scrollToItem(target.second) }
            resumeScrolled = true
        }
    }

    // Falls through three sources: loaded name, passed-in name, then TMDB name; if all are blank
    // the title is empty.
    val title = full.name.ifBlank { series.name }.ifBlank { tmdb?.name ?: "" }
    val year = tmdb?.firstAirYear.orEmpty()
    // Provider genres are a comma list, e.g. "Drama, Crime," becomes [Drama, Crime]; TMDB genres
    // are used only when that list is empty.
    val genres = full.genre.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        .ifEmpty { tmdb?.genres ?: emptyList() }
    // Zero, negative or unparseable provider ratings fall back to the TMDB vote average. Whole
    // values print without decimals ("8.0" gives "8"), others with one decimal ("7.66" gives
    // "7.7"). String.format uses the default locale, so the separator can be a comma.
    val rating = full.rating.toFloatOrNull()?.takeIf { it > 0f }?.let {
        if (it % 1f == 0f) "${it.toInt()}" else "%.1f".format(it)
    } ?: tmdb?.voteAverage?.takeIf { it > 0 }?.let {
        if (it % 1.0 == 0.0) "${it.toInt()}" else "%.1f".format(it)
    }
    // The TMDB season count wins; otherwise the number of local season keys is used. Zero hides
    // the seasons label.
    val totalSeasons = tmdb?.numberOfSeasons ?: sortedSeasons.size
    // An empty TMDB overview falls back to the provider plot, which may itself be empty and then
    // hides the text.
    val overview = tmdb?.overview?.takeIf { it.isNotEmpty() } ?: full.plot

    val poster = full.cover.takeIf { it.isNotEmpty() }
    // A TMDB backdrop path is expanded to a full URL; without one the cover doubles as the
    // backdrop, and with neither the backdrop is left out.
    val backdrop = tmdb?.backdropPath?.takeIf { it.isNotEmpty() }
        ?.let(::tmdbBackdropUrl) ?: full.cover.takeIf { it.isNotEmpty() }
    val hPad = Dimens.screenH(isTv)

    Box(Modifier.fillMaxSize().background(canvas)) {
        if (backdrop != null) {
            // Drawn at reduced opacity under the scrim so the foreground text stays readable.
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.34f,
            )
        }
        // Box children stack in declaration order, so the scrim sits above the backdrop and below
        // the scrolling content.
        Box(Modifier.fillMaxSize().background(detailScrim()))

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 52.dp, bottom = Dimens.screenV(isTv)),
            verticalArrangement = Arrangement.Top,
        ) {
            // ── Fejléc: poszter + metaadatok ────────────────────────────────
            Row(
                Modifier.fillMaxWidth().padding(horizontal = hPad),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .width(112.dp)
                        .height(168.dp)
                        .clip(Dimens.shapeMd)
                        .background(surfaceElevated),
                ) {
                    // Without a cover the fixed 112 by 168 box still shows its elevated background
                    // as a placeholder.
                    if (poster != null) {
                        AsyncImage(
                            model = poster,
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        title,
                        color = textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 28.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (year.isNotEmpty()) {
                            Text(year, color = textSecondary, fontSize = 13.sp)
                            MetaDotS()
                        }
                        if (totalSeasons > 0) {
                            // totalSeasons is both the plural selector and the formatted argument,
                            // e.g. 3 picks the plural form and fills in 3.
                            Text(
                                pluralStringResource(R.plurals.detail_seasons, totalSeasons, totalSeasons),
                                color = textSecondary,
                                fontSize = 13.sp,
                            )
                            MetaDotS()
                        }
                        if (rating != null) {
                            Text("★", color = gold, fontSize = 13.sp)
                            Spacer(Modifier.width(3.dp))
                            Text(
                                rating,
                                color = gold,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    if (genres.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // At most three genre pills are shown.
                            genres.take(3).forEach { GenrePill(it) }
                        }
                    }
                    if (overview.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            overview,
                            color = textSecondary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // TMDB cast, the first five names, takes precedence. An empty TMDB cast list
                    // joins to an empty string rather than null, so the provider cast is not used
                    // and the line is hidden.
                    val castLine = tmdb?.cast?.take(5)?.joinToString(", ") { it.name }
                        ?: series.cast.takeIf { it.isNotEmpty() }
                    if (!castLine.isNullOrEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            castLine,
                            color = textTertiary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label follows resumeTarget alone, even when resumeQueue is empty.
                        TvButton(
                            text = if (resumeTarget != null) stringResource(R.string.detail_continue_watching)
                                   else stringResource(R.string.detail_watch_now),
                            onClick = {
                                // Ha van korábbi nézés, oda ugrik; különben az első epizód.
                                if (resumeTarget != null && resumeQueue.isNotEmpty()) {
                                    // The index is a position in the resume season's list,
                                    // matching resumeQueue's order because both come from the same
                                    // episode list.
                                    onPlayEpisode(resumeQueue, resumeTarget.second, series.seriesId)
                                } else {
                                    // Starts at the first episode of the selected season; with no
                                    // episodes this passes an empty queue and index 0.
                                    onPlayEpisode(episodeQueue, 0, series.seriesId)
                                }
                            },
                            icon = Icons.Default.PlayArrow,
                            focusRequester = playFocus,
                        )
                        TvIconButton(
                            icon = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = stringResource(R.string.cd_favorite),
                            onClick = {
                                // Kedvenc-szív: háttérben mentve, utána frissül az állapot.
                                scope.launch(Dispatchers.IO) {
                                    // isFav is captured at click time. Both branches make the same
                                    // toggle call and differ only in the value written afterwards,
                                    // so the heart flips relative to what it showed.
                                    if (isFav) {
                                        context.toggleFavSeries(FavoriteSeries(full.seriesId, title, full.cover, full.tmdbId))
                                        withContext(Dispatchers.Main) { isFav = false }
                                    } else {
                                        context.toggleFavSeries(FavoriteSeries(full.seriesId, title, full.cover, full.tmdbId))
                                        withContext(Dispatchers.Main) { isFav = true }
                                    }
                                }
                            },
                            active = isFav,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── Epizódválasztó ──────────────────────────────────────────────
            if (sortedSeasons.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.detail_episodes),
                    modifier = Modifier.padding(start = hPad),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                LazyRow(
                    contentPadding = PaddingValues(horizontal = hPad),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A tap only changes selectedSeason; the TMDB season load and the episode list
                    // follow from the effects and values keyed on it.
                    items(sortedSeasons) { season ->
                        SeasonItem(season, selectedSeason,
                            { selectedSeason = it })
                    }
                }
                Spacer(Modifier.height(14.dp))

                // A fixed height keeps the page layout stable while the content switches between
                // the spinner, the empty message and the card row.
                Box(Modifier.fillMaxWidth().height(248.dp)) {
                    when (episodeState) {
                        is SeriesDetailViewModel.EpisodeState.Loading -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    color = brandBlue,
                                    modifier = Modifier.size(30.dp),
                                )
                            }
                        }
                        else -> {
                            if (episodes.isEmpty()) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text(
                                        stringResource(R.string.series_no_episodes),
                                        color = textTertiary,
                                        fontSize = 14.sp,
                                    )
                                }
                            } else {
                                LazyRow(
                                    state = episodesListState,
                                    contentPadding = PaddingValues(horizontal = hPad, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                                ) {
                                    // Episode ids are the item keys and must be unique within a
                                    // season, because LazyRow rejects duplicate keys. TMDB detail
                                    // is matched by episode number, while the queue index equals
                                    // the list position.
                                    itemsIndexed(episodes, key = { _, ep -> ep.id }) { idx, ep ->
                                        EpisodeCard(ep, episodeTmdb.firstOrNull { it.episodeNumber == ep.episodeNum }, imageLoader,
                                            watchedFraction(positions, ep.id)) { onPlayEpisode(episodeQueue, idx, series.seriesId) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Vissza gomb, csak nem-TV-n.
        if (!isTv) {
            TvIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.common_back),
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(start = hPad - 8.dp, top = 12.dp),
            )
        }
    }
}

// ── Szezon-pill (szezonváltó) ────────────────────────────────────────────────

@Composable
private fun SeasonItem(
    season: Int,
    selectedSeason: Int,
    onSelectSeason: (Int) -> Unit,
) {
    // The selected pill gets the brand background; the others use the elevated surface.
    val isSelected = season == selectedSeason
    Box(
        Modifier
            .clip(Dimens.shapeMd)
            .background(if (isSelected) brandBlue else surfaceElevated)
            .clickable { onSelectSeason(season) }
            .padding(horizontal = 18.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.detail_season, season),
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Epizód-csempe ────────────────────────────────────────────────────────────

@Composable
private fun EpisodeItem(
    idx: Int,
    ep: Episode,
    tmdbEps: List<TmdbEpisodeDetail>,
    imageLoader: ImageLoader,
    onPlayEpisode: (List<PlayerQueueItem>, Int, Int) -> Unit,
    episodeQueue: List<PlayerQueueItem>,
    series: SeriesItem,
    positions: Map<String, PlaybackPos>,
) {
    // The TMDB entry is taken by list position idx, not by episode number.
    val te = tmdbEps.getOrNull(idx)
    // A non-empty TMDB still path becomes a URL through tmdbBackdropUrl; otherwise the series
    // cover is used, which may be empty.
    val still = te?.stillPath?.takeIf { it.isNotEmpty() }?.let(::tmdbBackdropUrl) ?: series.cover
    // The label reuses the queue title, e.g. "S1E3 · Pilot", and is empty when the queue has no
    // item at idx.
    val label = episodeQueue.getOrNull(idx)?.title.orEmpty()
    // Volt már nézve: van mentett pozíció.
    val watched = positions["VOD_" + ep.id] != null
    Column(
        Modifier
            .width(220.dp)
            .clip(Dimens.shapeMd)
            .clickable { onPlayEpisode(episodeQueue, idx, series.seriesId) },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(124.dp)
                .background(surfaceElevated),
        ) {
            if (still.isNotEmpty()) {
                AsyncImage(
                    model = still,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The full-width 3dp bar marks any saved position, however far playback got.
            if (watched) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(brandBlue),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}


/**
 * Part of the series detail screen: draws one episode as a focusable card
 * with its still or play icon, season and episode tag, runtime, progress bar,
 * title and overview.
 */
@Composable
fun EpisodeCard(
    ep: Episode,
    tmdbEp: TmdbEpisodeDetail?,
    imageLoader: ImageLoader,
    progress: Float,    // 0..1
    onPlay: () -> Unit,
) {
    // Title priority is the TMDB name, then the provider title, then a localized episode string
    // built from the episode number.
    val displayTitle = tmdbEp?.name?.takeIf { it.isNotEmpty() }
        ?: ep.title.takeIf { it.isNotEmpty() }
        ?: stringResource(R.string.detail_episode, ep.episodeNum)
    val overview = tmdbEp?.overview ?: ""
    val runtime = tmdbEp?.runtime ?: 0
    val runtimeStr = if (runtime > 0) {
        // Minutes split into hours and remainder: 135 gives "2h 15m", 45 gives "45m", 120 gives
        // "2h 0m". Zero or missing runtime hides the badge.
        val h = runtime / 60; val m = runtime % 60
        if (h > 0) "${h}h ${m}m" else "${m}m"
    } else ""
    // Null when TMDB has no still, which switches the thumbnail to a faint play icon.
    val stillUrl = tmdbEp?.stillPath?.takeIf { it.isNotEmpty() }?.let {
        tmdbStillUrl(it)
    }
    val shapeMd = Dimens.shapeMd

    Column(
        modifier = Modifier
            .width(Dimens.landscapeW)
            .tvClickable(shape = shapeMd, scale = Dimens.FocusScaleCard) { onPlay() }
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(Dimens.shapeMd)
                .background(surfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            if (stillUrl != null) {
                AsyncImage(
                    model = stillUrl,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(36.dp), tint = Color.White.copy(alpha = 0.3f))
            }
            Box(
                Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The tag uses the episode's own season field, e.g. season 2 episode 5 gives
                // "S2·E5".
                Text("S${ep.season}·E${ep.episodeNum}", color = brandBlueBright,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            if (runtimeStr.isNotEmpty()) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(runtimeStr, color = textPrimary.copy(alpha = 0.85f), fontSize = 10.sp)
                }
            }
            // A zero progress draws no track. progress must stay within 0..1 because fillMaxWidth
            // rejects fractions outside that range.
            if (progress > 0f) {
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp)
                    .background(Color.Black.copy(alpha = 0.5f))) {
                    // The inner bar covers the given share of the track's width, e.g. 0.4 fills 40
                    // percent.
                    Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(brandBlue))
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(displayTitle, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (overview.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(overview, color = textTertiary, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp)
        }
    }
}


// ── Syne font family ─────────────────────────────────────────────────────────
private val SyneFont = FontFamily(
    Font(R.font.syne_regular,   FontWeight.Normal),
    Font(R.font.syne_medium,    FontWeight.Medium),
    Font(R.font.syne_bold,      FontWeight.Bold),
    Font(R.font.syne_extrabold, FontWeight.ExtraBold),
)

/**
 * A middle-dot separator placed between items of the header meta row.
 */
@Composable private fun MetaDotS() =
    Text("·", color = textTertiary, fontSize = 14.sp)

/**
 * Maps episodes to player items in list order, so a queue index equals the list index. Example:
 * season 1 episode 3 titled "Pilot" gives "S1E3 · Pilot"; a blank title with no TMDB name gives
 * "S1E3". The series cover is each item's icon.
 */
private fun buildEpisodeQueue(
    eps: List<Episode>,
    tmdbEps: List<TmdbEpisodeDetail>,
    cover: String,
): List<PlayerQueueItem> = eps.map { ep ->
    // Falls back to the TMDB episode name when the provider's title is blank
    val title = ep.title.takeIf { it.isNotBlank() }
        ?: tmdbEps.firstOrNull { it.episodeNumber == ep.episodeNum }?.name?.takeIf { it.isNotEmpty() }
    // The stream URL comes from buildEpisodeUrl with the episode id and container extension.
    PlayerQueueItem(
        url = buildEpisodeUrl(ep.id, ep.containerExtension),
        title = "S${ep.season}E${ep.episodeNum}" + if (!title.isNullOrBlank()) " · $title" else "",
        iconUrl = cover,
    )
}


/**
 * Plain accessors for Compose state holders: each read returns the current value, and each write
 * replaces it, which notifies readers through the snapshot system.
 */
private fun readEpisodeState(
    episodeState: State<SeriesDetailViewModel.EpisodeState>
): SeriesDetailViewModel.EpisodeState = episodeState.value

private fun readTmdbSeries(
    tmdb: State<TmdbSeriesDetail?>
): TmdbSeriesDetail? = tmdb.value

private fun readTmdbEpisodesBySeason(
    tmdbEpsBySeason: State<Map<Int, List<TmdbEpisodeDetail>>>
): Map<Int, List<TmdbEpisodeDetail>> = tmdbEpsBySeason.value

private fun readIsFav(isFav: MutableState<Boolean>): Boolean = isFav.value
private fun writeIsFav(isFav: MutableState<Boolean>, value: Boolean) { isFav.value = value }

private fun readPositions(positions: MutableState<Map<String, PlaybackPos>>): Map<String, PlaybackPos> = positions.value
private fun writePositions(positions: MutableState<Map<String, PlaybackPos>>, value: Map<String, PlaybackPos>) { positions.value = value }

private fun readPositionsLoaded(positionsLoaded: MutableState<Boolean>): Boolean = positionsLoaded.value
private fun writePositionsLoaded(positionsLoaded: MutableState<Boolean>, value: Boolean) { positionsLoaded.value = value }

/**
 * MutableIntState is read and written through intValue, which holds a primitive Int without
 * boxing.
 */
private fun readSelectedSeason(selectedSeason: MutableIntState): Int = selectedSeason.intValue
private fun writeSelectedSeason(selectedSeason: MutableIntState, value: Int) { selectedSeason.intValue = value }

private fun readInitialSeasonApplied(initialSeasonApplied: MutableState<Boolean>): Boolean = initialSeasonApplied.value
private fun writeInitialSeasonApplied(initialSeasonApplied: MutableState<Boolean>, value: Boolean) { initialSeasonApplied.value = value }

private fun readResumeScrolled(resumeScrolled: MutableState<Boolean>): Boolean = resumeScrolled.value
private fun writeResumeScrolled(resumeScrolled: MutableState<Boolean>, value: Boolean) { resumeScrolled.value = value }

// Plays the resume target if it still lies inside the resume queue, otherwise the first episode.
private fun playResumeOrFirstEpisode(
    resumeTarget: Pair<Int, Int>?,
    resumeQueue: List<PlayerQueueItem>,
    onPlayEpisode: (List<PlayerQueueItem>, Int, Int) -> Unit,
    series: SeriesItem,
    episodeQueue: List<PlayerQueueItem>
) {
    when {
        // Example: target (2, 4) with a five-item resume queue plays index 4. With a four-item
        // queue it falls to the first-episode branch, and if the episode queue is also empty
        // nothing is played.
        resumeTarget != null && resumeTarget.second < resumeQueue.size -> {
            onPlayEpisode(resumeQueue, resumeTarget.second, series.seriesId)
        }
        episodeQueue.isNotEmpty() -> {
            onPlayEpisode(episodeQueue, 0, series.seriesId)
        }
    }
}

private fun launchSeriesFavorite(
    scope: CoroutineScope,
    context: Context,
    full: SeriesItem,
    title: String,
    isFav: MutableState<Boolean>
) {
    // The coroutine runs in the scope's own context with no dispatcher switch, so the toggle runs
    // wherever that scope dispatches.
    scope.launch { seriesFavoriteAction(context, full, title, isFav) }
}

/** The heart: toggles the series among the favourites and shows the stored state. */
private suspend fun seriesFavoriteAction(context: Context, full: SeriesItem, title: String, isFav: MutableState<Boolean>) {
    // The new flag is the value returned by toggleFavSeries, not the negation of the old flag.
    isFav.value = context.toggleFavSeries(FavoriteSeries(full.seriesId, title, full.cover, full.tmdbId))
}
