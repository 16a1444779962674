/*
 * Holds one series' details; tmdbId and added default to zero when omitted.
 */
package com.bravebex.livepro.network

data class SeriesItem(val seriesId: Int, val name: String, val cover: String, val plot: String, val cast: String, val genre: String, val rating: String, val tmdbId: Int = 0, val added: Long = 0L)
