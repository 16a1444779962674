package com.bravebex.livepro.ui.screens

import android.content.Context
import com.bravebex.livepro.data.SubtitleStyle
import com.bravebex.livepro.data.saveSubtitleStyle

/**
 * Persists the updated [SubtitleStyle].
 * Must be called from a suspend context (e.g. inside a [CoroutineScope] launch).
 */
suspend fun persistSubtitleStyle(context: Context, style: SubtitleStyle) {
    // Any failure from saveSubtitleStyle propagates to the calling coroutine unchanged.
    context.saveSubtitleStyle(style)
}
