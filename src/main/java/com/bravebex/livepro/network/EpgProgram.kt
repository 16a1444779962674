/*
 * Immutable record of one programme-guide entry bounded by start and stop timestamps; the
 * description may be omitted when it is built.
 */
package com.bravebex.livepro.network

data class EpgProgram(
    val title: String,
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val desc: String = "",
)
