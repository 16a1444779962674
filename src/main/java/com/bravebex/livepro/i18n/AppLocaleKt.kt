@file:JvmName("AppLocaleKt")

package com.bravebex.livepro.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? {
    var ctx = this
    // Follows baseContext links and returns null once a non-wrapper is reached without an
    // Activity.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
