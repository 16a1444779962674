package com.bravebex.livepro.network

/**
 * Holds the namespace of the currently-active account so account-scoped keys
 * can be built per-account via [pkey].
 */
object ActiveProfile {
    /**
     * Empty until set is called, so pkey("x") returns "__x" before then.
     */
    @Volatile var ns: String = ""
        private set

    /** Sanitize username into a safe key prefix. */
    fun nsOf(username: String): String =
        username.trim().lowercase().map { if (it.isLetterOrDigit()) it else '_' }
            .joinToString("").ifBlank { "default" }

    /**
     * Different usernames can share a namespace: " A.b " and "a_b" both become "a_b".
     */
    fun set(username: String) { ns = nsOf(username) }

    /** Namespaced key. e.g. pkey("fav_movie_ids") on profile "admin" → "admin__fav_movie_ids". */
    fun pkey(base: String): String = "${ns}__$base"
}
