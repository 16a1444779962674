/*
 * Live-event settings: on by default, with no league disabled until added to disabledLeagues.
 */
package com.bravebex.livepro.data

data class LiveEventsPrefs(
    val enabled: Boolean = true,
    val disabledLeagues: Set<String> = emptySet()
)
