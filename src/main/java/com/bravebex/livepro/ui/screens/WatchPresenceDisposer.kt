package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.bravebex.livepro.network.WatchPresence

/**
 * Stops watch presence tracking when the player screen is disposed.
 */
internal class WatchPresenceDisposer : DisposableEffectResult {
    /**
     * Also runs after the TOO_HIGH_RES stop, so stopped() may be called twice.
     */
    override fun dispose() = WatchPresence.stopped()
}
