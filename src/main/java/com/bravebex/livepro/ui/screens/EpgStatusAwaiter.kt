package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.ui.screens.HomeViewModel.EpgStatus
import kotlinx.coroutines.flow.first

/**
 * Suspends until EPG reaches a terminal state ([EpgStatus.Ready] or [EpgStatus.Error]).
 */
internal class EpgStatusAwaiter(private val model: HomeViewModel) {

    suspend fun await(): EpgStatus {
        // Suspends forever if neither state is emitted; if the flow completes without one, first
        // throws NoSuchElementException.
        return model._epgStatus.first { it == EpgStatus.Ready || it == EpgStatus.Error }
    }
}
