/*
 * Deletes one stored profile, then reconciles and republishes the profile list. It falls back to
 * Welcome when none remain, or re-selects a profile when the deleted one was in use.
 */
package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.removeProfile
import com.bravebex.livepro.network.PlaylistSync
import com.bravebex.livepro.network.Session
import com.bravebex.livepro.ui.screens.HomeTab

import kotlinx.coroutines.CoroutineScope

internal suspend fun appRootRemoveProfile(
        profile: Profile,
        context: Context,
        profiles: MutableState<List<Profile>>,
        stack: MutableState<List<Screen>?>,
        deviceCode: String,
        scope: CoroutineScope,
        homeTab: MutableState<HomeTab>,
) {
    // The comparison ignores case, so a session username differing only in letter case still
    // counts as the active profile.
    val wasActive = profile.username.equals(Session.username, ignoreCase = true)
    context.removeProfile(profile.username)
    val list = PlaylistSync.reconcile(context)
    profiles.value = list
    // Welcome is chosen whenever no profiles remain, even if the removed profile was active.
    if (profiles.value.isEmpty()) {
        stack.value = listOf(Screen.Welcome)
    } else if (wasActive) {
        // Active profile was deleted — select the first remaining one.
        selectProfile(deviceCode, scope, stack, context, homeTab, profiles.value.first())
    }
}
