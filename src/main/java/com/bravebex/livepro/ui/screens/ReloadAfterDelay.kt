package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Quita el indicador de recarga de la pantalla de perfiles tras una breve pausa.
internal suspend fun reloadAfterDelay(reloading: MutableState<Boolean>) {
    // The flag stays true for 700 ms, then clears.
    delay(700L)
    reloading.value = false
}
