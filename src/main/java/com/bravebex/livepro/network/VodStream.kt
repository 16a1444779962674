/*
 * Describes one on-demand stream; tmdbId and added default to zero when not supplied.
 */
package com.bravebex.livepro.network

data class VodStream(
    val id: Int,
    val name: String,
    val cover: String,
    val rating: String,
    val containerExtension: String,
    val tmdbId: Int = 0,
    val added: Long = 0L
)
