package com.bravebex.livepro.data

/** Programme-start reminder. */
data class Reminder(
    val channelId: Int,
    val channelName: String,
    val iconUrl: String,
    val epgChannelId: String,
    val title: String,
    val startTimestamp: Long,
    val categoryId: String = ""
)
