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
import com.bravebex.livepro.data.FavoriteItem
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.data.addFavorite
import com.bravebex.livepro.data.isFavSeries
import com.bravebex.livepro.data.loadPlaybackPositions
import com.bravebex.livepro.data.removeFavorite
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
    BackHandler { onBack() }
    val episodeState by vm.episodes.collectAsStateWithLifecycle()
    val tmdb by vm.tmdb.collectAsStateWithLifecycle()
    val tmdbEpsBySeason by vm.tmdbEpisodesBySeason.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val imageLoader = SingletonImageLoader.get(context)
    val scope = rememberCoroutineScope()
    val isTv = LocalIsTv.current

    val seriesId = series.seriesId
    // isFav is reset to false for each new seriesId and stays false until isFavSeries answers.
    var isFav by remember(seriesId) { mutableStateOf(false) }
    LaunchedEffect(seriesId) {
        vm.load(series)
        isFav = context.isFavSeries(seriesId)
    }

    val playFocus = remember { FocusRequester() }
    // requestFocus can throw if the button is not attached yet. Any failure here is ignored, and
    // the screen simply starts without focus.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    // Mentett lejátszási pozíciók; egyszer töltődnek be.
    var positions by remember { mutableStateOf<Map<String, PlaybackPos>>(emptyMap()) }
    var positionsLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Positions are read once each time the screen enters composition and are not refreshed
        // while it stays shown.
        positions = context.loadPlaybackPositions()
        positionsLoaded = true
    }

    val ready = episodeState as? SeriesDetailViewModel.EpisodeState.Ready
    val info = ready?.info
    val sortedSeasons = info?.episodes?.keys?.sorted() ?: emptyList()
    // When info changes, the selection resets to the lowest season key. With no seasons it falls
    // back to 1, and the effect below may then move it to the resume season.
    var selectedSeason by remember(info) { mutableIntStateOf(sortedSeasons.firstOrNull() ?: 1) }

    // A legfrissebben nézett epizód szezon+index — a „Tovább" gomb és az automatikus ugrás.
    // Ha nincs korábbi nézés, null.
    val resumeTarget = remember(info, positions) {
        // The search starts at Long.MIN_VALUE so that any saved updatedAt beats it. Because the
        // comparison is strict, the episode visited first keeps the spot when two timestamps are
        // equal.
        var best: Triple<Int?, Int?, Long> = Triple(null, null, Long.MIN_VALUE)
        info?.episodes?.forEach { (season, eps) ->
            eps.forEachIndexed { idx, ep ->
                val updatedAt = positions["VOD_" + ep.id]?.updatedAt ?: return@forEachIndexed
                if (updatedAt > best.third) best = Triple(season, idx, updatedAt)
            }
        }
        // Both Triple components are nullable, so they are checked here before being cast to Int.
        if (best.first != null && best.second != null) {
            val s = best.first as Int
            val i = best.second as Int
            s to i
        } else null
    }
    // This flag is keyed on info, so each new info allows one more automatic season jump. Once
    // set, a season the user picks later is not overwritten.
    var initialSeasonApplied by remember(info) { mutableStateOf(false) }
    LaunchedEffect(info, positionsLoaded) {
        // The effect waits for positionsLoaded as well as Ready. Without that, it could run
        // against the empty initial map, set the flag and never jump to the resume season.
        if (!initialSeasonApplied && ready != null && positionsLoaded) {
            resumeTarget?.let { selectedSeason = it.first }
            initialSeasonApplied = true
        }
    }

    // TMDB-epizódleírások: a kiválasztott szezon betöltése.
    LaunchedEffect(selectedSeason, tmdb?.id) {
        // A TMDB season is requested only when a TMDB id is known and positive. The request
        // repeats whenever the selected season or the id changes.
        val tid = tmdb?.id ?: return@LaunchedEffect
        if (tid > 0) vm.loadTmdbSeason(tid, selectedSeason)
    }

    val episodes = info?.episodes?.get(selectedSeason) ?: emptyList()
    // TMDB episode details for a season are matched to local episodes by list position, not by
    // episode number.
    val episodeTmdb = tmdbEpsBySeason[selectedSeason].orEmpty()
    val full = info?.series ?: series
    val episodeQueue = remember(episodes, full, episodeTmdb) {
        buildEpisodeQueue(episodes, episodeTmdb, full.cover)
    }
    // A folytatandó epizód szezonjának lejátszási sora.
    val resumeQueue = remember(resumeTarget, info, tmdbEpsBySeason, full) {
        // The resume queue is built from the resume target's season, not the selected one.
        // "Continue" therefore plays that season even while another season is showing.
        val target = resumeTarget ?: return@remember emptyList()
        val eps = info?.episodes?.get(target.first) ?: emptyList()
        buildEpisodeQueue(eps, tmdbEpsBySeason[target.first].orEmpty(), full.cover)
    }

    val episodesListState = rememberLazyListState()
    var resumeScrolled by remember(info) { mutableStateOf(false) }
    // The list scrolls to the resume episode only while its season is the selected one. It happens
    // once per info, so browsing back to that season later keeps the user's scroll position.
    LaunchedEffect(selectedSeason, episodes, resumeTarget) {
        val target = resumeTarget ?: return@LaunchedEffect
        if (resumeScrolled || selectedSeason != target.first || episodes.isEmpty()) return@LaunchedEffect
        // If the stored index is past the end of the current list, the flag stays unset, so the
        // scroll is retried when episodes change.
        if (target.second < episodes.size) {
            runCatching { episodesListState.scrollToItem(target.second) }
            resumeScrolled = true
        }
    }

    // The title falls back from the loaded series name to the passed-in name, then the TMDB name,
    // and finally an empty string.
    val title = full.name.ifBlank { series.name }.ifBlank { tmdb?.name ?: "" }
    val year = tmdb?.firstAirYear.orEmpty()
    // For example, "Drama, , Crime" becomes [Drama, Crime]. If no names remain, the TMDB genres
    // are used instead.
    val genres = full.genre.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        .ifEmpty { tmdb?.genres ?: emptyList() }
    // A rating of zero or one that cannot be parsed falls back to the TMDB vote average. Whole
    // values drop the decimal part, so "8.0" shows as "8" and "7.5" stays "7.5". The format uses
    // the default locale, so the separator may be a comma.
    val rating = full.rating.toFloatOrNull()?.takeIf { it > 0f }?.let {
        if (it % 1f == 0f) "${it.toInt()}" else "%.1f".format(it)
    } ?: tmdb?.voteAverage?.takeIf { it > 0 }?.let {
        if (it % 1.0 == 0.0) "${it.toInt()}" else "%.1f".format(it)
    }
    // The TMDB season count takes priority, so the number shown can differ from the number of
    // season pills.
    val totalSeasons = tmdb?.numberOfSeasons ?: sortedSeasons.size
    val overview = tmdb?.overview?.takeIf { it.isNotEmpty() } ?: full.plot

    val poster = full.cover.takeIf { it.isNotEmpty() }
    // The TMDB backdrop is preferred, then the cover. If both are missing, no background image is
    // drawn and only the scrim shows.
    val backdrop = tmdb?.backdropPath?.takeIf { it.isNotEmpty() }
        ?.let(::tmdbBackdropUrl) ?: full.cover.takeIf { it.isNotEmpty() }
    val hPad = Dimens.screenH(isTv)

    Box(Modifier.fillMaxSize().background(canvas)) {
        if (backdrop != null) {
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.34f,
            )
        }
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
                    // When TMDB data is present, its first five cast names are used. The local
                    // cast string is used only when the TMDB data or its cast list is null, and an
                    // empty result hides the line.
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
                        TvButton(
                            text = if (resumeTarget != null) stringResource(R.string.detail_continue_watching)
                                   else stringResource(R.string.detail_watch_now),
                            onClick = {
                                // Ha van korábbi nézés, oda ugrik; különben az első epizód.
                                if (resumeTarget != null && resumeQueue.isNotEmpty()) {
                                    // The arguments are the queue, the starting index within that
                                    // queue, and the series id.
                                    onPlayEpisode(resumeQueue, resumeTarget.second, series.seriesId)
                                } else {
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
                                    if (isFav) {
                                        removeFavorite(context, full.seriesId)
                                        withContext(Dispatchers.Main) { isFav = false }
                                    } else {
                                        addFavorite(
                                            context,
                                            FavoriteItem(
                                                id = full.seriesId,
                                                name = title,
                                                cover = full.cover,
                                                rating = full.rating,
                                                genre = full.genre,
                                                releaseDate = "",
                                                tmdbId = 0,
                                                isMovie = false,
                                            ),
                                        )
                                        withContext(Dispatchers.Main) { isFav = true }
                                    }
                                }
                            },
                            selected = isFav,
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
                    items(sortedSeasons) { season ->
                        SeasonItem(season, selectedSeason,
                            { selectedSeason = it })
                    }
                }
                Spacer(Modifier.height(14.dp))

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
                                    // Episode ids are used as list keys, so they must be unique
                                    // within a season. Compose rejects duplicate keys.
                                    itemsIndexed(episodes, key = { _, ep -> ep.id }) { idx, ep ->
                                        EpisodeItem(idx, ep, episodeTmdb, imageLoader,
                                            onPlayEpisode, episodeQueue, series, positions)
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
            text = "${season}. Évad",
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
    // This pairs the TMDB detail by index, the same as the queue label. When TMDB has no still at
    // that position, the series cover is used.
    val te = tmdbEps.getOrNull(idx)
    val still = te?.stillPath?.takeIf { it.isNotEmpty() }?.let(::tmdbBackdropUrl) ?: series.cover
    // The label is empty when the queue is shorter than the episode list.
    val label = episodeQueue.getOrNull(idx)?.label.orEmpty()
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
