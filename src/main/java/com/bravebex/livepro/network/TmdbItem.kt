/*
 * Immutable record for one listed item; all seven fields are required and non-null.
 */
package com.bravebex.livepro.network

data class TmdbItem(
    val id: Int,
    val title: String,
    val mediaType: String,
    val backdropPath: String,
    val posterPath: String,
    val overview: String,
    val voteAverage: Double
)
