package com.bravebex.livepro.ui.screens

import android.content.Context
import com.bravebex.livepro.network.HostRegistry

/** Actualiza el registro de hosts; se lanza al abrir la pantalla de login. */
suspend fun refreshHosts(context: Context) {
    // Only forwards to HostRegistry.refresh; being suspend, callers need a coroutine.
    HostRegistry.refresh(context)
}
