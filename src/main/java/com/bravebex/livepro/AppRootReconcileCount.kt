/*
 * Runs PlaylistSync reconciliation, stores the resulting profiles in state, and returns how many
 * there are.
 */
package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.network.PlaylistSync

suspend fun appRootReconcileCount(
        context: Context,
        profiles: MutableState<List<Profile>>,
        stack: MutableState<List<Screen>?>,
): Int {
    val list = PlaylistSync.reconcile(context)
    profiles.value = list
    // An empty list leaves the screen stack as it was.
    if (list.isNotEmpty()) stack.value = listOf(Screen.Profiles)
    return list.size
}
