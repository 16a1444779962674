/*
 * Immutable record of one series' details, shaped like the movie record but with a season count
 * and creator.
 */
package com.bravebex.livepro.network

data class TmdbSeriesDetail(
    val id: Int,
    val name: String,
    val overview: String,
    val voteAverage: Double,
    val firstAirYear: String,
    val genres: List<String>,
    val backdropPath: String,
    val posterPath: String,
    val cast: List<TmdbCastMember>,
    val numberOfSeasons: Int = 0,
    val creator: String = "",
    val trailerKey: String = ""
)
