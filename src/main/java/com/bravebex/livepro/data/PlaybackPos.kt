package com.bravebex.livepro.data

/** Saved playback position. */
data class PlaybackPos(
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
