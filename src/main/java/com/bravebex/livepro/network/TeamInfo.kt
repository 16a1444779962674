/*
 * Holds one team's display data, which SportEvent keeps as its nullable homeTeam and awayTeam.
 */
package com.bravebex.livepro.network

data class TeamInfo(
    val displayName: String,
    val abbreviation: String,
    val logoUrl: String,
    val primaryColor: String
)
