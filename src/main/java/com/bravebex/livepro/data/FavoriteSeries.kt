/*
 * Immutable record of a favourite series keyed by seriesId; tmdbId defaults to 0.
 */
package com.bravebex.livepro.data

data class FavoriteSeries(
    val seriesId: Int,
    val name: String,
    val cover: String,
    val tmdbId: Int = 0,
)
