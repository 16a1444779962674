/*
 * Renders the detail page for one VOD movie by merging two view-model flows: a provider info
 * record that overrides the passed stream, and a TMDB state whose Ready detail supplies the
 * overview, genres, runtime, backdrop, director and cast. A LaunchedEffect keyed on the movie id
 * starts loading and reads the favorite flag. The favorite toggle writes from a coroutine and then
 * re-reads the flag, so the icon follows what is stored. Watch now builds a VOD URL from the info
 * id and container extension and passes it, with the title and cover, to onPlayClick. Phones get a
 * scrolling column and an on-screen back arrow, while on TV the cast row takes the remaining
 * height.
 */
package com.bravebex.livepro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.data.isFavMovie
import com.bravebex.livepro.data.toggleFavMovie
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.network.buildVodUrl
import com.bravebex.livepro.network.tmdbBackdropUrl
import com.bravebex.livepro.ui.components.GenrePill
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvIconButton
import com.bravebex.livepro.ui.components.detailScrim
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.brandBlue
import com.bravebex.livepro.ui.theme.canvas
import com.bravebex.livepro.ui.theme.gold
import com.bravebex.livepro.ui.theme.surfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import com.bravebex.livepro.ui.theme.textTertiary
import kotlinx.coroutines.launch
import com.bravebex.livepro.data.FavoriteMovie

/**
 * **Movie detail** — dimmed backdrop, compact poster beside title/meta/genres/overview/director,
 * the Watch now and Favorite actions, and a horizontal cast row.
 *
 * On phones the content column scrolls vertically; on TV the cast row takes the remaining height.
 */
@Composable
fun MovieDetailScreen(
    movie: VodStream,
    onPlayClick: (src: String, title: String, sub: String) -> Unit,
    onBack: () -> Unit,
    vm: MovieDetailViewModel = viewModel(),
) {
    // The Loading and Ready cases of this state are checked by type further down; every other
    // state adds no TMDB data.
    val tmdbState by vm.tmdb.collectAsStateWithLifecycle()
    // This stays null until the view model supplies a record, and liveInfo then falls back to the
    // passed movie.
    val info by vm.info.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // One shared loader is handed to every AsyncImage on the screen.
    val imageLoader = SingletonImageLoader.get(context)
    val isTv = LocalIsTv.current
    val scope = rememberCoroutineScope()
    // Keyed on movie.id, so opening another movie resets the flag to false until the effect below
    // reads storage for the new id.
    var isFav by remember(movie.id) { mutableStateOf(false) }

    // Intercepts system back on every device, including TV, where the on-screen arrow at the end
    // is not drawn.
    BackHandler { onBack() }

    // Reruns when the movie id changes, restarting the load and refreshing the favorite flag for
    // the new id.
    LaunchedEffect(movie.id) {
        vm.load(movie)
        isFav = context.isFavMovie(movie.id)
    }

    // D-pad: put focus on "Watch now" when the screen opens.
    val playFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached to any focusable node, and runCatching
    // keeps that from crashing the screen. Because the key is Unit, this runs once per entry into
    // composition.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    // Any state other than Ready leaves detail null, so every TMDB-derived value below falls back
    // to empty or null.
    val ready = tmdbState as? MovieDetailViewModel.TmdbState.Ready
    val detail = ready?.detail
    val isLoading = tmdbState is MovieDetailViewModel.TmdbState.Loading

    val liveInfo = info ?: movie
    // Title priority is the provider info name, then the passed stream name, then the TMDB title,
    // then an empty string.
    val displayTitle = liveInfo.name.ifBlank { movie.name }.ifBlank { detail?.title ?: "" }
    val overview = detail?.overview ?: ""
    // A numeric provider rating is reformatted to one decimal ("7.456" becomes "7.5"), and a
    // non-numeric, non-empty one is shown as is. Only an empty provider rating falls through to
    // TMDB voteAverage, which must be above 0, and null hides the rating. The format uses the
    // device locale's decimal separator.
    val rating = liveInfo.rating.toFloatOrNull()?.let { String.format("%.1f", it) }
        ?: liveInfo.rating.ifEmpty { null }
        ?: detail?.voteAverage?.takeIf { it > 0 }?.let { String.format("%.1f", it) }
    // An empty cover becomes null, so no poster request is made and the surface-coloured box shows
    // on its own.
    val posterPath = liveInfo.cover.ifEmpty { null }
    // A TMDB backdrop path is turned into a full URL only when it is non-empty; otherwise the raw
    // cover is used.
    val backdropPath = detail?.backdropPath?.ifEmpty { null }?.let { tmdbBackdropUrl(it) }
        ?: liveInfo.cover.ifEmpty { null }   // fall back to the cover when there's no backdrop
    // Only the first three of these are drawn as pills below.
    val genres = detail?.genres ?: emptyList()
    // The same horizontal margin is shared by the poster row, the cast heading, the cast padding
    // and the back arrow.
    val marginH = Dimens.screenH(isTv)

    Box(Modifier.fillMaxSize().background(canvas)) {
        // ── Backdrop: TMDB backdrop (or the cover), dimmed and covered by the scrim.
        if (backdropPath != null) {
            // Drawn at 34% opacity under the scrim that follows. Without any image path, only the
            // canvas colour and the scrim show.
            AsyncImage(
                model = backdropPath,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.34f,
            )
        }
        // The scrim is drawn on every render. Box children paint in order, so the content column
        // and the back arrow sit on top of it.
        Box(Modifier.fillMaxSize().background(detailScrim()))

        // The column scrolls only on phones, because the TV cast row's weight(1f) needs a bounded
        // height that a vertically scrolled column does not give. The 52dp top padding leaves room
        // for the back arrow.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (!isTv) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(top = 52.dp, bottom = Dimens.screenV(isTv)),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Compact poster + info, side by side ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = marginH),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Compact poster box; the cover is fitted inside it.
                Box(
                    modifier = Modifier
                        .width(112.dp)
                        .height(168.dp)
                        .clip(Dimens.shapeMd)
                        .background(surfaceElevated),
                ) {
                    // Fit keeps the whole cover visible inside the fixed 112×168dp box, with the
                    // box colour filling any letterbox.
                    if (posterPath != null) {
                        AsyncImage(
                            model = posterPath,
                            contentDescription = null,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // weight(1f) gives this column the width left after the 112dp poster and the 20dp
                // gap.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        displayTitle,
                        color = textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 28.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))

                    // Meta row: year · runtime · rating
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Year and runtime are each followed by a dot separator when present.
                        detail?.releaseYear?.ifEmpty { null }?.let {
                            Text(it, color = textSecondary, fontSize = 14.sp)
                            MetaDot()
                        }
                        // Runtime is in minutes: 135 shows "2h 15m", 60 shows "1h 0m" and 45 shows
                        // "45m". Zero or negative values are hidden.
                        detail?.runtime?.takeIf { it > 0 }?.let { min ->
                            Text(
                                if (min >= 60) "${min / 60}h ${min % 60}m" else "${min}m",
                                color = textSecondary, fontSize = 14.sp,
                            )
                            MetaDot()
                        }
                        rating?.let {
                            Text("★", color = gold, fontSize = 14.sp)
                            Spacer(Modifier.width(3.dp))
                            Text(it, color = gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // A small spinner appears beside the meta items only while the TMDB state
                        // is Loading.
                        if (isLoading) {
                            Spacer(Modifier.width(8.dp))
                            CircularProgressIndicator(Modifier.size(14.dp), color = brandBlue, strokeWidth = 2.dp)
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
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 18.sp,
                        )
                    }
                    // Shown only when TMDB detail has a non-empty director.
                    detail?.director?.ifEmpty { null }?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = textSecondary, fontSize = 12.sp, fontStyle = FontStyle.Italic)
                    }
                    Spacer(Modifier.height(12.dp))

                    // Actions: Watch now + Favorite toggle
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The URL and cover come from liveInfo, so provider info overrides the
                        // passed stream. The third onPlayClick argument is the cover path.
                        TvButton(
                            stringResource(R.string.detail_watch_now),
                            onClick = { onPlayClick(buildVodUrl(liveInfo.id, liveInfo.containerExtension), displayTitle, liveInfo.cover) },
                            icon = Icons.Default.PlayArrow,
                            focusRequester = playFocus,
                        )
                        // The click toggles storage in a coroutine and then re-reads it rather
                        // than flipping isFav locally. The stored record carries the id, displayed
                        // title, cover, extension and tmdbId.
                        TvIconButton(
                            if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = stringResource(R.string.cd_favorite),
                            onClick = { scope.launch { context.toggleFavMovie(FavoriteMovie(liveInfo.id, displayTitle, liveInfo.cover, liveInfo.containerExtension, liveInfo.tmdbId)); isFav = context.isFavMovie(liveInfo.id) } },
                            active = isFav,
                        )
                    }
                }
            }

            // ── Cast — a horizontal row of cast members that have a profile photo ──
            val castProfiles = detail?.cast?.filter { it.profilePath.isNotEmpty() } ?: emptyList()
            // Cast members without a profile photo are already filtered out, and the whole section
            // is skipped when none remain.
            if (castProfiles.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.detail_cast),
                    modifier = Modifier.padding(start = marginH),
                    color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                // On TV this weight divides the column's bounded height, since that column does
                // not scroll there.
                LazyRow(
                    // On TV the cast row takes the remaining height of the column.
                    modifier = if (isTv) Modifier.weight(1f) else Modifier,
                    contentPadding = PaddingValues(horizontal = marginH),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // profilePath is passed straight to the loader as the model, unlike the
                    // backdrop, which goes through tmdbBackdropUrl.
                    items(castProfiles) { person ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            AsyncImage(
                                model = person.profilePath,
                                contentDescription = person.name,
                                imageLoader = imageLoader,
                                modifier = Modifier.width(112.dp).height(168.dp).clip(Dimens.shapeMd),
                                contentScale = ContentScale.Crop,
                            )
                            // An empty name adds no gap or label. The label width matches the
                            // 112dp photo, so long names are ellipsized on one line.
                            if (person.name.isNotEmpty()) {
                                Spacer(Modifier.height(5.dp))
                                Text(
                                    person.name,
                                    modifier = Modifier.width(112.dp),
                                    color = textSecondary, fontSize = 11.sp,
                                    textAlign = TextAlign.Center, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The arrow appears only off TV and is placed 8dp left of the content margin, over the
        // column's 52dp top padding.
        if (!isTv) {
            TvIconButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.common_back), onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(start = marginH - 8.dp, top = 12.dp),
            )
        }
    }
}

/**
 * Separator drawn between meta items in the tertiary text colour.
 */
@Composable
private fun MetaDot() {
    Text("·", color = textTertiary, fontSize = 14.sp)
}
