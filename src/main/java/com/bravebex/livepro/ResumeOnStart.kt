/*
 * Re-reads profiles via PlaylistSync when resuming and swaps the root screen between Welcome and
 * Profiles to match.
 */
package com.bravebex.livepro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.network.PlaylistSync

suspend fun resumeOnStart(
        context: Context,
        profiles: MutableState<List<Profile>>,
        stack: MutableState<List<Screen>?>,
) {
    val list = PlaylistSync.reconcile(context)
    profiles.value = list
    // Switch between Welcome and Profiles when the list empties or fills
    if (stack.value == listOf(Screen.Profiles) && list.isEmpty())
            // Only a stack that is exactly [Profiles] is replaced; deeper stacks are left
            // untouched.
            stack.value = listOf(Screen.Welcome)
    else if (stack.value == listOf(Screen.Welcome) && list.isNotEmpty())
            stack.value = listOf(Screen.Profiles)
}
