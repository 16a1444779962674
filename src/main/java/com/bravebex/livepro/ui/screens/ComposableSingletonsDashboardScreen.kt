/*
 * Holds the fixed section headers of the dashboard's lazy list as shared composable lambdas, each
 * meant to be passed as the content of one list item. Every lambda follows the same path: it
 * checks whether it may skip, opens a trace section if tracing is on, and draws SectionHeader with
 * one localized title. The headers cover live events, continue watching, favorite channels, movies
 * and series, and latest movies and series. None of them reads state, so each instance stays valid
 * for the whole process.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bravebex.livepro.R

/**
 * The fields are numbered in the order the dashboard shows the sections.
 */
object ComposableSingletonsDashboardScreen {
    /**
     * Live events header. The same integer goes to composableLambdaInstance and traceEventStart,
     * so trace events are tied to this lambda's group.
     */
    // Only the title string differs between these lambdas. The LazyItemScope receiver is
    // not used, so the header fills whatever space the item gives it.
    val lambda_1: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_live_events)) }

    /**
     * Continue-watching header, built the same way as the live events one but with its own key.
     */
    // The title is looked up with stringResource during composition, so a locale change
    // produces new text when the item recomposes.
    val lambda_2: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_continue_watching)) }

    /**
     * Favorite channels header. Its negative key is written with an underscore in the field name.
     */
    // The trace section opened above must be closed below before returning, or trace
    // events would be left unbalanced.
    val lambda_3: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_channels)) }

    /**
     * Favorite movies header, following the same skip, trace and draw order.
     */
    // SectionHeader receives the composer and a changed value of 0, so it makes its own
    // decision about skipping.
    val lambda_4: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_movies)) }

    /**
     * Favorite series header.
     */
    // Changing this resource id changes only this section's title; the key and the trace
    // label stay the same.
    val lambda_5: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_favorite_series)) }

    /**
     * Latest movies header, also stored under a negative key.
     */
    // Same single call as the other headers, with the latest-movies title.
    val lambda_6: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_latest_movies)) }

    /**
     * Latest series header, the last of the dashboard section titles.
     */
    // If tracing is on, traceEventEnd runs after the header so the trace section started
    // above covers only this draw.
    val lambda_7: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.dash_latest_series)) }
}
