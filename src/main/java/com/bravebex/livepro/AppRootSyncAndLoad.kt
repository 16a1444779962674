package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.saveAccountInfo
import com.bravebex.livepro.network.PlaylistSync
import com.bravebex.livepro.network.fetchAccountInfo

suspend fun appRootSyncAndLoad(
        context: Context,
        saved: List<Profile>,
        profiles: MutableState<List<Profile>>,
        stack: MutableState<List<Screen>?>,
) {
    // Reconcile profiles and update the screen stack if they changed
    val synced = PlaylistSync.reconcile(context)
    // Lists are compared by equality, so when reconciliation returns what was already saved,
    // profiles and stack stay untouched.
    if (synced != saved) {
        profiles.value = synced
        if (synced.isEmpty()) stack.value = listOf(Screen.Welcome)
        // If we were sitting on Welcome but now have profiles → advance
        else if (stack.value == listOf(Screen.Welcome)) stack.value = listOf(Screen.Profiles)
    }

    // Refresh account info for all profiles
    context.loadProfiles().forEach { p ->
        val info = fetchAccountInfo(p.host, p.username, p.password)
        // A null fetch keeps the previously stored account info for that profile.
        if (info != null) context.saveAccountInfo(p.username, info)
    }
}
