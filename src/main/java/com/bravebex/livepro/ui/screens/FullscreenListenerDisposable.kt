/*
 * Removes the given FullscreenPlayerListener from the player when the effect is disposed, so the
 * listener stops updating its state holders.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class FullscreenListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: FullscreenPlayerListener,
) : DisposableEffectResult {
    override fun dispose() { exoPlayer.removeListener(listener) }
}
