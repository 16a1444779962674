package com.bravebex.livepro.network

/** Snapshot of account status, expiry and connection usage. */
data class AccountInfo(
    val status: String = "",
    val expDate: Long? = null,
    val maxConnections: Int = 0,    // how many simultaneous streams allowed
    val activeConnections: Int = 0, // how many currently in use
    val isTrial: Boolean = false,
    val fetchedAt: Long = System.currentTimeMillis()
)
