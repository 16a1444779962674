package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler de teclas para el cuerpo del diálogo de evento de la guía. DirectionUp/Down hacen
 * scroll del cuerpo en bloques de 220 px. Devuelve `true` si consumió el evento.
 */
internal class BodyScrollKeyHandler(private val bodyScroll: ScrollState, private val scope: CoroutineScope) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown scrolls, so the matching KeyUp passes through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when(event.key) {
            Key.DirectionUp -> {
                // At the top or bottom edge the key is left unconsumed, so other handlers, such as
                // focus movement, can take it.
                if (bodyScroll.canScrollBackward) {
                    // The animation runs in scope, so the key is reported as consumed before the
                    // scroll finishes.
                    scope.launch { bodyScroll.animateScrollBy(-220f) }
                    true
                } else false
            }
            Key.DirectionDown -> {
                if (bodyScroll.canScrollForward) {
                    scope.launch { bodyScroll.animateScrollBy(220f) }
                    true
                } else false
            }
            else -> false
        }
    }
}
