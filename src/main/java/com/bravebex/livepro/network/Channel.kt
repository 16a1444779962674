/*
 * Immutable record of one channel, holding an archive flag and a programme-guide channel id.
 */
package com.bravebex.livepro.network

data class Channel(
    val id: Int,
    val name: String,
    val iconUrl: String,
    val tvArchive: Boolean,
    val epgChannelId: String,
)
