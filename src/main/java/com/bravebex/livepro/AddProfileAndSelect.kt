package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.addOrUpdateProfile
import com.bravebex.livepro.network.PlaylistSync
import com.bravebex.livepro.ui.screens.HomeTab

import kotlinx.coroutines.CoroutineScope

/**
 * Aggiunge [profile], riconcilia la lista e, se il profilo riconciliato non risulta bloccato, lo
 * seleziona subito. Altrimenti si ripiega sulla lista profili.
 */
internal suspend fun addProfileAndSelect(
    context: Context,
    profile: Profile,
    profiles: MutableState<List<Profile>>,
    stack: MutableState<List<Screen>?>,
    deviceCode: String,
    scope: CoroutineScope,
    homeTab: MutableState<HomeTab>
) {
    context.addOrUpdateProfile(profile)
    profiles.value = PlaylistSync.reconcile(context)
    // Match ignores case; if nothing matches, stored is null and the profile is still selected.
    val stored = profiles.value.firstOrNull { it.username.equals(profile.username, ignoreCase = true) }
    // Blocked is read from the reconciled entry, while selection uses the passed profile.
    if (stored?.blocked == true) stack.value = listOf(Screen.Profiles)
    else selectProfile(deviceCode, scope, stack, context, homeTab, profile)
}
