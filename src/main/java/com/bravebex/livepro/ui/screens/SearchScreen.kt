/*
 * Renders a search screen whose whole state comes from SearchViewModel flows: readiness, the
 * query, the result list, a failure flag and a building flag. SearchScreen collects these, draws a
 * top bar whose field sends each edit back to the view model, and then picks exactly one body: a
 * retry panel, a building spinner, a prompt, a no-results line, or result rows. Results are split
 * by type into live, movie and series rows, each a horizontal lazy list inside one vertical lazy
 * list. ChannelCard and PosterCard draw the tiles and report clicks through the callbacks given to
 * SearchScreen, and all tiles share one image loader.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.network.SearchEntry
import com.bravebex.livepro.network.SearchType
import com.bravebex.livepro.ui.components.PositionFocusedItemInLazyLayout
import com.bravebex.livepro.ui.components.TvButton
import com.bravebex.livepro.ui.components.TvSearchField
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.Brand
import com.bravebex.livepro.ui.theme.Canvas
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.Outline
import com.bravebex.livepro.ui.theme.Surface
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.TextPrimary
import com.bravebex.livepro.ui.theme.TextSecondary
import com.bravebex.livepro.ui.theme.TextTertiary

/**
 * Sectioned search. Empty query → prompt; no matches → a clear no-results
 * state; otherwise up to three rows (Live / Movies / Series) of the matches,
 * each tile showing small artwork with its name on up to two lines.
 */
@Composable
fun SearchScreen(
    onPlayChannel: (SearchEntry) -> Unit,
    onOpenMovie: (SearchEntry) -> Unit,
    onOpenSeries: (SearchEntry) -> Unit,
    onBack: () -> Unit,
    vm: SearchViewModel = viewModel(),
) {
    // System BACK is routed to onBack.
    BackHandler { onBack() }

    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // from the view model recomposes the screen.
    val ready by vm.ready.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()
    val failed by vm.failed.collectAsStateWithLifecycle()
    val building by vm.building.collectAsStateWithLifecycle()
    // LocalIsTv decides only whether the on-screen Back button is drawn; the BackHandler above
    // handles system BACK on every device.
    val isTv = LocalIsTv.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Canvas),
    ) {
        // Top bar — a direct search field. The Back button is phone-only.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Surface)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On TV the bar starts directly with the search field, and BACK comes from the remote
            // through the BackHandler.
            if (!isTv) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(40.dp),
                    content = ComposableSingletonsSearchScreen.backIcon,
                )
            }

            // The field shows vm.query and reports edits through onQueryChange, so the text
            // round-trips through the view model instead of living in local state.
            TvSearchField(
                query = query,
                onQueryChange = vm::onQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = stringResource(R.string.search_placeholder),
                autoFocus = true,
            )

            // The clear button checks isNotEmpty while the body checks isBlank, so a query of two
            // spaces shows the clear button and still the search prompt below.
            if (query.isNotEmpty()) {
                IconButton(
                    onClick = vm::clear,
                    modifier = Modifier.size(40.dp),
                    content = ComposableSingletonsSearchScreen.clearIcon,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Outline))

        // Not ready: because the index failed (retry) or is still building.
        if (!ready && failed) {
            // The checks run in a fixed order and the first match wins, so failure outranks
            // everything: with ready=false and failed=true the retry panel shows even when results
            // is non-empty.
            CenteredRetry(vm::retry)
            // return@Column leaves only the Column's content lambda, so the top bar already
            // emitted stays on screen and nothing below it is composed.
            return@Column
        }
        if (!ready && results.isEmpty()) {
            // This spinner shows only while nothing has been found yet; if the index is not ready
            // but results exist, the code falls through to show them, e.g. ready=false,
            // failed=false and three results for "news" pass both checks and render rows.
            CenteredHint(spinner = true, text = stringResource(R.string.search_building))
            return@Column
        }
        if (query.isBlank()) {
            // The blank check comes after the readiness checks, so while the index builds with no
            // results the user sees the building spinner, not this prompt.
            CenteredHint(spinner = false, text = stringResource(R.string.search_hint))
            return@Column
        }
        if (results.isEmpty()) {
            // The query is the format argument of the no-results string, so the message can echo
            // what was typed.
            CenteredHint(
                spinner = false,
                text = stringResource(R.string.search_no_results, query),
            )
            return@Column
        }

        // Three linear passes split the results by type on every recomposition; order within each
        // type is kept, and an entry whose type is none of these three values appears in no row.
        val live = results.filter { it.type == SearchType.LIVE }
        val movies = results.filter { it.type == SearchType.MOVIE }
        val series = results.filter { it.type == SearchType.SERIES }
        val context = LocalContext.current
        // The loader is looked up once per composition and handed to every tile, so all rows load
        // artwork through the same singleton instance.
        val imageLoader = SingletonImageLoader.get(context)

        // Keeps the D-pad-focused item positioned within the result list.
        PositionFocusedItemInLazyLayout(
            parentFraction = 0.30f,
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                if (live.isNotEmpty()) {
                    // The count is the size of the filtered list, e.g. five live matches show 5,
                    // not the total number of results.
                    item { SectionHeader(Icons.Default.Tv, stringResource(R.string.content_live_tv), live.size) }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Lazy lists throw on a repeated key, so each live entry's id must be
                            // unique among live results; stable keys also let the row keep item
                            // state when results change.
                            items(live, key = { "L_${it.id}" }) { entry ->
                                ChannelCard(entry, imageLoader, onClick = { onPlayChannel(entry) })
                            }
                        }
                    }
                    item(content = ComposableSingletonsSearchScreen.liveSectionDivider)
                }
                if (movies.isNotEmpty()) {
                    item { SectionHeader(Icons.Default.Movie, stringResource(R.string.content_movies), movies.size) }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Movie and series rows share PosterCard and differ only in the
                            // callback, so a movie tile goes to onOpenMovie and a series tile to
                            // onOpenSeries.
                            items(movies, key = { "M_${it.id}" }) { entry ->
                                PosterCard(entry, imageLoader, onClick = { onOpenMovie(entry) })
                            }
                        }
                    }
                    item(content = ComposableSingletonsSearchScreen.moviesSectionDivider)
                }
                // No divider item follows the series section; only the optional building row and
                // the bottom gap come after it.
                if (series.isNotEmpty()) {
                    item { SectionHeader(Icons.Default.VideoLibrary, stringResource(R.string.content_series), series.size) }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(series, key = { "S_${it.id}" }) { entry ->
                                PosterCard(entry, imageLoader, onClick = { onOpenSeries(entry) })
                            }
                        }
                    }
                }
                // Still indexing: a trailing hint row.
                if (building) item(content = ComposableSingletonsSearchScreen.stillIndexingRow)
                // Bottom gap, so the last row does not sit against the screen edge when scrolled
                // to the end.
                item(content = ComposableSingletonsSearchScreen.bottomGap)
            }
        }
    }
}

/** A live-channel result tile: the channel logo above its name. */
@Composable
private fun ChannelCard(
    entry: SearchEntry,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
) {
    // The tile is a fixed 96dp wide; the name below wraps inside it, minus 6dp padding on each
    // side, leaving 84dp per line.
    val cellW = 96.dp
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = Modifier
            .width(cellW)
            .tvClickable(shape = shape, onClick = onClick)
            .background(SurfaceElevated),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo plate spans the full tile width; the logo sits centred on it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .background(SurfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            // An empty URL skips loading altogether and draws the TV placeholder icon instead.
            if (entry.imageUrl.isNotEmpty()) {
                // size comes before padding in the chain, so the 6dp padding sits inside the 48dp
                // box and the logo is drawn in 36dp; Fit keeps the whole logo visible without
                // cropping.
                AsyncImage(
                    model = entry.imageUrl,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.size(48.dp).padding(6.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(
                    Icons.Default.Tv,
                    contentDescription = null,
                    tint = TextTertiary,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
        Text(
            text = entry.name,
            color = TextPrimary,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
        )
    }
}

/**
 * A poster (Movies/Series) result tile — corner-radiused
 * [SurfaceElevated] artwork, or a movie/list icon when there's no poster, with
 * the name under it on up to two lines + ellipsis.
 */
@Composable
private fun PosterCard(
    entry: SearchEntry,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
) {
    // Poster tiles are 106dp wide, and the 2:3 aspect ratio below makes the artwork plate 106 ×
    // 3/2 = 159dp tall.
    val cellW = 106.dp
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = Modifier
            .width(cellW)
            .tvClickable(shape = shape, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(SurfaceElevated, shape),
            contentAlignment = Alignment.Center,
        ) {
            if (entry.imageUrl.isNotEmpty()) {
                // Crop fills the whole plate, and clip(shape) trims the image to the same 10dp
                // corners as the background, so artwork stays inside the rounded plate.
                AsyncImage(
                    model = entry.imageUrl,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize().clip(shape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Any type other than MOVIE gets the list icon, so series tiles and any other type
                // passed here share it.
                Icon(
                    if (entry.type == SearchType.MOVIE) Icons.Default.Movie else Icons.Default.VideoLibrary,
                    contentDescription = null,
                    tint = TextTertiary,
                    modifier = Modifier.size(32.dp),
                )
            }
        }
        Text(
            text = entry.name,
            color = TextPrimary,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 5.dp),
        )
    }
}

/** A compact section label: 14dp icon + uppercase title + a small count. */
@Composable
private fun SectionHeader(
    icon: ImageVector,
    title: String,
    count: Int,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Brand, modifier = Modifier.size(14.dp))
        // Kotlin's uppercase() is locale-invariant, so titles are upper-cased the same way under
        // every device locale; weight(1f) gives the title the free width and pushes the count to
        // the end edge.
        Text(
            text = title.uppercase(),
            color = TextSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            modifier = Modifier.weight(1f),
        )
        Text(text = "$count", color = TextTertiary, fontSize = 10.sp)
    }
}

/** A thin hairline between sections of the search results. */
@Composable
internal fun RowDivider() {
    // Padding is applied before height, so the 1dp height and the background cover only the inner
    // line: the box takes 8 + 1 + 8 = 17dp vertically, and only the middle 1dp, inset 14dp on each
    // side, is coloured.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .height(1.dp)
            .background(Outline),
    )
}

/** Centered status line; [spinner] adds a small progress spinner above it. */
@Composable
private fun CenteredHint(
    spinner: Boolean,
    text: String,
) {
    // fillMaxSize takes the rest of the Column below the top bar, and the 32dp padding keeps long
    // centred text away from the edges.
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // With spinner=false the Column holds only the text, so the 14dp spacing matters only
            // when both children are present.
            if (spinner) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Brand,
                )
            }
            Text(
                text = text,
                color = TextTertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shown when the search index failed to build: a message and a
 * remote-focusable [TvButton] to retry.
 */
@Composable
private fun CenteredRetry(onRetry: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.search_index_failed),
                color = TextTertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // onRetry is vm::retry from SearchScreen; this panel shows only while failed is true
            // and ready is false, so once the view model changes either flag the screen recomposes
            // into another state.
            TvButton(
                text = stringResource(R.string.search_retry),
                onClick = onRetry,
            )
        }
    }
}
