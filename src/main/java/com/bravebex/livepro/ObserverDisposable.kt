/*
 * Wraps a lifecycle observer as a Compose DisposableEffect result, so that when the effect is
 * disposed the observer is removed from its owner's lifecycle.
 */
package com.bravebex.livepro

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
