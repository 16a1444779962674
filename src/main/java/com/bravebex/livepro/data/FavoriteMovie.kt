/*
 * Immutable record of a favourite movie; ext defaults to "mp4" and tmdbId to 0.
 */
package com.bravebex.livepro.data

data class FavoriteMovie(
    val id: Int,
    val name: String,
    val cover: String,
    val ext: String = "mp4",
    val tmdbId: Int = 0,
)
