package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.removeProfile
import com.bravebex.livepro.network.PlaylistSync

/**
 * Rimuove [profile] dall'archivio e riconcilia la lista. Se non resta alcun profilo il flusso
 * riparte da Welcome.
 */
internal suspend fun removeProfileAndReconcile(
    context: Context,
    profile: Profile,
    profiles: MutableState<List<Profile>>,
    stack: MutableState<List<Screen>?>
) {
    context.removeProfile(profile.username)
    // The list is re-read through reconcile after removal rather than filtered locally.
    profiles.value = PlaylistSync.reconcile(context)
    // Empty result discards the back stack and restarts at Welcome.
    if (profiles.value.isEmpty()) stack.value = listOf(Screen.Welcome)
}
