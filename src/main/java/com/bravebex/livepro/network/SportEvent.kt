package com.bravebex.livepro.network

/**
 * homeTeam and awayTeam are nullable, so name and shortName must carry the matchup on their own.
 * Scores are kept as strings, not numbers.
 */
data class SportEvent(
    val id: String,
    val name: String,           // "Team A vs Team B"
    val shortName: String,      // "TEA @ TEB"
    val sport: SportType,
    val league: String,         // "English League One"
    val isLive: Boolean,
    val startTime: Long,
    val homeTeam: TeamInfo?,
    val awayTeam: TeamInfo?,
    val homeScore: String,
    val awayScore: String,
    val statusDetail: String,   // "Q3 4:21" or "89'"
    val leagueLogoUrl: String = "",   // competition/league badge
    val venue: String = "",           // stadium/arena
    // Optional event art:
    //  - heroImageUrl: wide venue/fan photo.
    //  - cardImageUrl: cutout thumb.
    //  - hasPoster:    whether a poster image exists for the event.
    val heroImageUrl: String = "",
    val cardImageUrl: String = "",
    val hasPoster: Boolean = false,
    // Where the game is played; empty when unknown.
    val city: String = ""
)
