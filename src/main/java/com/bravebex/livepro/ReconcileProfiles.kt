package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.network.PlaylistSync

/**
 * Riconcilia la lista dei profili. Aggiorna `profiles` e, se la lista riconciliata è vuota,
 * riporta la navigazione a Welcome.
 */
internal suspend fun reconcileProfiles(
    context: Context,
    profiles: MutableState<List<Profile>>,
    stack: MutableState<List<Screen>?>
) {
    val reconciled = PlaylistSync.reconcile(context)
    profiles.value = reconciled
    // An empty result replaces the whole back stack with Welcome alone, dropping every earlier
    // screen.
    if (reconciled.isEmpty()) {
        stack.value = listOf(Screen.Welcome)
    }
}
