/*
 * Key callback: true consumes the event, false passes it on. It only clears the shared
 * MutableState flag, so its creator must set it.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Mientras swallowOk esta activo consume OK/Enter; al soltar la tecla lo desactiva.
private class BouquetActionMenuKeyHandler(private val swallowOk: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val wasSwallowing = swallowOk.value
        var handled = false
        if (wasSwallowing && (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter)) {
            // Example: with the flag true, Enter KeyDown returns true and keeps the flag, its
            // KeyUp returns true and clears it, and the next Enter returns false.
            if (e.type == KeyEventType.KeyUp) {
                swallowOk.value = false
            }
            handled = true
        }
        return handled
    }
}
