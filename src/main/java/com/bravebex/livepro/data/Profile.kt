package com.bravebex.livepro.data

/**
 * A saved account. [label] is an optional user nickname.
 */
data class Profile(
    val username: String,
    val host: String,
    val password: String,
    val serviceKey: String,
    val serviceLabel: String,
    val label: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false,
    val blocked: Boolean = false
)
