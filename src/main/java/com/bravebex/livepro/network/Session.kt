package com.bravebex.livepro.network

import java.net.URLEncoder

/**
 * Tiny in-memory holder for the active portal's credentials, used to build
 * authenticated player_api URLs.
 */
object Session {
    /**
     * All three stay empty until set runs; apiUrl inserts host as given, so it needs its scheme
     * and no trailing slash.
     */
    var host: String = ""
    var username: String = ""
    var password: String = ""

    fun set(host: String, username: String, password: String) {
        this.host = host
        this.username = username
        this.password = password
    }

    /**
     * Build an authenticated player_api URL for [action] with [extras] appended.
     */
    internal fun apiUrl(action: String, extras: String = ""): String =
        "$host/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&action=$action$extras"
}
