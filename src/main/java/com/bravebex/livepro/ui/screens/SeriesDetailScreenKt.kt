package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.network.SeriesItem
import com.bravebex.livepro.network.TmdbEpisodeDetail
import com.bravebex.livepro.network.TmdbSeriesDetail
import kotlinx.coroutines.launch

private fun readEpisodeState(
    episodeState: androidx.compose.runtime.State<SeriesDetailViewModel.EpisodeState>
): SeriesDetailViewModel.EpisodeState = episodeState.value

private fun readTmdbSeries(
    tmdb: androidx.compose.runtime.State<TmdbSeriesDetail?>
): TmdbSeriesDetail? = tmdb.value

private fun readTmdbEpisodesBySeason(
    tmdbEpsBySeason: androidx.compose.runtime.State<Map<Int, List<TmdbEpisodeDetail>>>
): Map<Int, List<TmdbEpisodeDetail>> = tmdbEpsBySeason.value

/**
 * These helpers only read or write the given Compose state. Writes made through them trigger
 * recomposition wherever the value is read.
 */
private fun readIsFav(isFav: MutableState<Boolean>): Boolean = isFav.value
private fun writeIsFav(isFav: MutableState<Boolean>, value: Boolean) { isFav.value = value }

private fun readPositions(positions: MutableState<Map<String, PlaybackPos>>): Map<String, PlaybackPos> = positions.value
private fun writePositions(positions: MutableState<Map<String, PlaybackPos>>, value: Map<String, PlaybackPos>) { positions.value = value }

private fun readPositionsLoaded(positionsLoaded: MutableState<Boolean>): Boolean = positionsLoaded.value
private fun writePositionsLoaded(positionsLoaded: MutableState<Boolean>, value: Boolean) { positionsLoaded.value = value }

private fun readSelectedSeason(selectedSeason: MutableIntState): Int = selectedSeason.intValue
private fun writeSelectedSeason(selectedSeason: MutableIntState, value: Int) { selectedSeason.intValue = value }

private fun readInitialSeasonApplied(initialSeasonApplied: MutableState<Boolean>): Boolean = initialSeasonApplied.value
private fun writeInitialSeasonApplied(initialSeasonApplied: MutableState<Boolean>, value: Boolean) { initialSeasonApplied.value = value }

private fun readResumeScrolled(resumeScrolled: MutableState<Boolean>): Boolean = resumeScrolled.value
private fun writeResumeScrolled(resumeScrolled: MutableState<Boolean>, value: Boolean) { resumeScrolled.value = value }

// Plays the resume target if it still lies inside the resume queue, otherwise the first episode.
private fun playResumeOrFirstEpisode(
    resumeTarget: Pair<Int, Int>?,
    resumeQueue: List<SeriesDetailViewModel.EpisodeItem>,
    onPlayEpisode: (List<SeriesDetailViewModel.EpisodeItem>, Int, Int?) -> Unit,
    series: SeriesItem,
    episodeQueue: List<SeriesDetailViewModel.EpisodeItem>
) {
    // If the resume target is unusable and episodeQueue is empty, no branch matches and nothing
    // plays.
    when {
        // second is used as the index into resumeQueue. An index past the end falls through to the
        // first episode instead of being passed to onPlayEpisode.
        resumeTarget != null && resumeTarget.second < resumeQueue.size -> {
            onPlayEpisode(resumeQueue, resumeTarget.second, series.seriesId)
        }
        episodeQueue.isNotEmpty() -> {
            onPlayEpisode(episodeQueue, 0, series.seriesId)
        }
    }
}

private fun launchSeriesFavorite(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    full: SeriesItem,
    title: String,
    isFav: MutableState<Boolean>
) {
    // Returns as soon as the coroutine is launched, before seriesFavoriteAction finishes. The work
    // runs in scope and is cancelled if that scope is cancelled.
    scope.launch { seriesFavoriteAction(context, full, title, isFav) }
}
