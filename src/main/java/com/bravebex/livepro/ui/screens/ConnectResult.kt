/*
 * Outcome of a connection attempt: success carries the Profile, failure carries a message.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Profile

sealed interface ConnectResult {
    data class Ok(val profile: Profile) : ConnectResult
    data class Failed(val message: String) : ConnectResult
}
