/*
 * Holds one watch-history entry; categoryId and mediaId default to empty strings when a
 * constructor call omits them.
 */
package com.bravebex.livepro.data

data class WatchHistoryItem(
    val title: String,
    val iconUrl: String,
    val url: String,
    val type: String,
    val timestamp: Long,
    val categoryId: String = "",
    val mediaId: String = ""
)
