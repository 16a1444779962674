/*
 * Pairs one series with its episode lists, each keyed by an Int.
 */
package com.bravebex.livepro.network

data class SeriesInfo(val series: SeriesItem, val episodes: Map<Int, List<Episode>>)
