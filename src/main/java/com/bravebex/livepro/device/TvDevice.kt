package com.bravebex.livepro.device

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Whether this device is an Android TV / Google TV / Amazon Fire TV box. */
fun isTelevisionDevice(context: Context): Boolean {
    val pm = context.packageManager
    // If the service is missing, the safe cast gives null and byMode is false, so the feature
    // checks alone decide.
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val byMode = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    // Any single signal marks the device as TV; the OR short-circuits, so feature lookups are
    // skipped when the mode type already says TV.
    return byMode ||
        pm.hasSystemFeature("android.software.leanback") ||
        pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
        pm.hasSystemFeature("android.software.leanback_only") ||
        pm.hasSystemFeature("amazon.hardware.fire_tv")
}
