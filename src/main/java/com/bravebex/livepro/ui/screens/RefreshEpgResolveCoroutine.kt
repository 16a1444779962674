/*
 * Keeps a channel's own EPG id when the index lists programs for it, and otherwise asks
 * EpgMatcher.resolve to match the channel by name.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.EpgMatcher
import com.bravebex.livepro.network.Channel

/** Подбирает каналам идентификаторы EPG, для которых есть программы. */
internal class RefreshEpgResolveCoroutine(
    private val viewModel: HomeViewModel,
    private val base: List<Channel>,
) {
    suspend operator fun invoke(): List<Channel> {
        val index = viewModel.matchIndex()
        // With an empty index, the same list is returned untouched.
        if (index.isEmpty) return base
        return base.map { ch ->
            val resolved =
                ch.epgChannelId.takeIf { it.isNotEmpty() && index.idsWithPrograms.contains(it) }
                    ?: EpgMatcher.resolve(ch.name, index)
            // When there is no match or the id is unchanged, the original object is kept.
            if (resolved == null || resolved == ch.epgChannelId) ch else ch.copy(epgChannelId = resolved)
        }
    }
}
