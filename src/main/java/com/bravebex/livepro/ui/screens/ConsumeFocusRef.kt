/*
 * Wraps HomeViewModel.consumeFocus as a no-argument function object that forwards each call.
 */
package com.bravebex.livepro.ui.screens

private class ConsumeFocusRef(private val receiver: HomeViewModel) : () -> Unit {
    override fun invoke() {
        receiver.consumeFocus()
    }
}
