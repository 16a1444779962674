package com.bravebex.livepro.player

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory

/**
 * Donne la priorité aux extensions (FFmpeg) sur les décodeurs de la plateforme
 * — EXTENSION_RENDERER_MODE_PREFER.
 */
fun ffmpegRenderersFactory(context: Context): DefaultRenderersFactory =
    DefaultRenderersFactory(context)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        .setEnableDecoderFallback(true)

/**
 * Donne la priorité aux décodeurs de la plateforme pour la lecture LIVE.
 * Les extensions FFmpeg passent en fallback si MediaCodec ne sait pas décoder
 * — EXTENSION_RENDERER_MODE_ON.
 */
fun liveRenderersFactory(context: Context): DefaultRenderersFactory =
    DefaultRenderersFactory(context)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        .setEnableDecoderFallback(true)
