/*
 * Holds one cast entry's name, role and profile image path.
 */
package com.bravebex.livepro.network

data class TmdbCastMember(val name: String, val character: String, val profilePath: String)
