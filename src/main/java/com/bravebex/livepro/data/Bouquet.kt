package com.bravebex.livepro.data

import com.bravebex.livepro.network.Channel

// Ein Sender-Bouquet.
data class Bouquet(
    val id: String,
    val name: String,           // Anzeigename in der UI
    val icon: String = "📺",    // Emoji für die Zelle
    val channels: List<Channel> = emptyList()
)
