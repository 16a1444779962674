/*
 * Takes the ANDROID_ID hash modulo 1_000_000 and zero-pads it to six digits. A blank or unreadable
 * id uses a fixed seed, so those devices share one code.
 */
package com.bravebex.livepro.device

import android.content.Context
import android.provider.Settings
import kotlin.math.abs

// code appareil stable 6 chiffres (dérive de l'ANDROID_ID).
fun Context.deviceCode(): String {
    val androidId = runCatching {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    val seed = androidId.ifBlank { "bravebex-fallback" }
    val n = (abs(seed.hashCode()) % 1_000_000)
    // For example, a hash of 4213 gives 004213.
    return n.toString().padStart(6, '0')
}
