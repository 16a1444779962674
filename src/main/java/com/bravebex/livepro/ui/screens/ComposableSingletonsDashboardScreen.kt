/*
 * Holds the fixed section headers of the dashboard's lazy list as shared composable lambdas, each
 * meant to be passed as the content of one list item. Each draws SectionHeader with one
 * localized title. The headers cover live events, continue watching, favorite channels, movies
 * and series, and latest movies and series. None of them reads state, so each instance stays valid
 * for the whole process.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bravebex.livepro.R

/**
 * The fields follow the order in which the dashboard shows the sections.
 */
object ComposableSingletonsDashboardScreen {
    /**
     * Live events header.
     */
    // Only the title string differs between these lambdas. The LazyItemScope receiver is
    // not used, so the header fills whatever space the item gives it.
    val liveEventsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_live_events)) }

    /**
     * Continue-watching header, built the same way as the live events one.
     */
    // The title is looked up with stringResource during composition, so a locale change
    // produces new text when the item recomposes.
    val continueWatchingHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_continue_watching)) }

    /**
     * Favorite channels header.
     */
    val favoriteChannelsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_channels)) }

    /**
     * Favorite movies header, built the same way.
     */
    val favoriteMoviesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_movies)) }

    /**
     * Favorite series header.
     */
    // Changing this resource id changes only this section's title.
    val favoriteSeriesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_series)) }

    /**
     * Latest movies header.
     */
    // Same single call as the other headers, with the latest-movies title.
    val latestMoviesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_latest_movies)) }

    /**
     * Latest series header, the last of the dashboard section titles.
     */
    val latestSeriesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_latest_series)) }
}
