package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.bravebex.livepro.R
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.SportEvent
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.network.buildLiveUrl
import com.bravebex.livepro.ui.components.tvClickable
import com.bravebex.livepro.ui.theme.Dimens
import com.bravebex.livepro.ui.theme.LiveRed
import com.bravebex.livepro.ui.theme.LocalIsTv
import com.bravebex.livepro.ui.theme.SurfaceElevated
import com.bravebex.livepro.ui.theme.textPrimary
import com.bravebex.livepro.ui.theme.textSecondary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.graphics.Color

/**
 * The HOME tab: live sports events (when enabled), continue watching, favourite channels, movies
 * and series, then the latest movies and series. Each card opens what it is.
 */
@Composable
internal fun DashboardContent(
    vm: HomeViewModel,
    dashVm: DashboardViewModel,
    onOpenPlayer: (url: String, title: String) -> Unit,
    onOpenLiveEpgPlayer: (url: String, title: String, iconUrl: String) -> Unit,
    onPlayMovie: (VodStream, categoryId: String) -> Unit,
    onPlaySeries: (SeriesItem, categoryId: String) -> Unit,
) {
    val events by dashVm.sportEvents.collectAsStateWithLifecycle()
    val eventsEnabled by dashVm.eventsEnabled.collectAsStateWithLifecycle()
    val history by dashVm.watchHistory.collectAsStateWithLifecycle()
    val favChannels by vm.favoriteChannels.collectAsStateWithLifecycle()
    val favMovies by dashVm.favMovies.collectAsStateWithLifecycle()
    val favSeries by dashVm.favSeries.collectAsStateWithLifecycle()
    val latestMovies by dashVm.latestMovies.collectAsStateWithLifecycle()
    val latestSeries by dashVm.latestSeries.collectAsStateWithLifecycle()

    // The scores move while the dashboard is open: the feed is read again every two minutes.
    LaunchedEffect(Unit) {
        while (true) { runCatching { dashVm.refreshSports() }; delay(120_000) }
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = Dimens.screenH(LocalIsTv.current))) {
        if (eventsEnabled) {
            item(content = ComposableSingletonsDashboardScreen.liveEventsHeader)
            item {
                if (events.isEmpty()) Text(stringResource(R.string.dash_no_live_events), color = textSecondary, fontSize = 13.sp)
                else LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.CardGap)) { items(events, key = { it.id }) { EventCard(it) } }
            }
        }
        row(ComposableSingletonsDashboardScreen.continueWatchingHeader, history) { h ->
            Card(h.title, h.iconUrl) {
                // A channel plays again live; a movie or an episode resumes where it was left.
                if (h.type == "LIVE") onOpenLiveEpgPlayer(h.url, h.title, h.iconUrl) else onOpenPlayer(h.url, h.title)
            }
        }
        row(ComposableSingletonsDashboardScreen.favoriteChannelsHeader, favChannels) { ch ->
            Card(ch.name, ch.iconUrl) { onOpenLiveEpgPlayer(buildLiveUrl(ch.id), ch.name, ch.iconUrl) }
        }
        row(ComposableSingletonsDashboardScreen.favoriteMoviesHeader, favMovies) { m ->
            Card(m.name, m.cover) { onPlayMovie(VodStream(m.id, m.name, m.cover, "", m.ext, m.tmdbId), "") }
        }
        row(ComposableSingletonsDashboardScreen.favoriteSeriesHeader, favSeries) { s ->
            Card(s.name, s.cover) { onPlaySeries(SeriesItem(s.seriesId, s.name, s.cover, "", "", "", "", s.tmdbId), "") }
        }
        row(ComposableSingletonsDashboardScreen.latestMoviesHeader, latestMovies) { m -> Card(m.name, m.cover) { onPlayMovie(m, "") } }
        row(ComposableSingletonsDashboardScreen.latestSeriesHeader, latestSeries) { s -> Card(s.name, s.cover) { onPlaySeries(s, "") } }
    }
}

/** A titled row of cards, left out while it has nothing to show. */
private fun <T> LazyListScope.row(header: @Composable LazyItemScope.() -> Unit, list: List<T>, card: @Composable (T) -> Unit) {
    if (list.isEmpty()) return
    item(content = header)
    item { LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.CardGap)) { items(list) { card(it) } } }
}

@Composable
private fun Card(title: String, image: String, onClick: () -> Unit) {
    Column(Modifier.width(Dimens.PosterW).tvClickable(shape = Dimens.ShapeMd, onClick = onClick)) {
        AsyncImage(
            model = image, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(Dimens.PosterH).clip(Dimens.ShapeMd).background(SurfaceElevated),
        )
        Text(title, color = textPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(6.dp))
    }
}

@Composable
private fun EventCard(e: SportEvent) {
    val start = Instant.ofEpochSecond(e.startTime).atZone(ZoneId.systemDefault())
    val time = DateTimeFormatter.ofPattern("HH:mm").format(start)
    val day = when (start.toLocalDate()) {
        LocalDate.now() -> stringResource(R.string.dash_time_today, time)
        LocalDate.now().plusDays(1) -> stringResource(R.string.dash_time_tomorrow, time)
        else -> DateTimeFormatter.ofPattern("dd.MM HH:mm").format(start)
    }
    Box(Modifier.width(Dimens.LandscapeW).height(Dimens.LandscapeH).clip(Dimens.ShapeMd).background(SurfaceElevated)) {
        AsyncImage(model = e.heroImageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().background(Color(0x99000000)).padding(10.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Text(e.league, color = textSecondary, fontSize = 11.sp)
            Column {
                Text(e.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (e.homeTeam != null && e.awayTeam != null && (e.homeScore.isNotEmpty() || e.awayScore.isNotEmpty()))
                    Text("${e.homeScore} - ${e.awayScore}", color = textPrimary, fontSize = 14.sp)
            }
            Text(if (e.isLive) "LIVE · ${e.statusDetail}" else day, color = if (e.isLive) LiveRed else textSecondary, fontSize = 12.sp,
                modifier = Modifier.size(width = Dimens.LandscapeW, height = 18.dp))
        }
    }
}
