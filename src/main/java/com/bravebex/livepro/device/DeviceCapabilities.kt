/*
 * Checks whether the device has a video decoder that accepts a 3840x2160 frame. It scans the
 * regular codec list once and keeps the answer in a volatile cache. shouldBlock4k uses that answer
 * to gate videos 2000 pixels tall or more.
 */
package com.bravebex.livepro.device

import android.media.MediaCodecInfo
import android.media.MediaCodecList

// decodeurs vidéo vrai 4K uniquement.
object DeviceCapabilities {

    @Volatile
    private var cached4k: Boolean? = null

    fun supports4k(): Boolean {
        cached4k?.let { return it }
        // A failure while scanning counts as supported, so a codec query error makes shouldBlock4k
        // return false.
        val ok = runCatching { hasDecoderFor(3840, 2160) }.getOrDefault(true)
        cached4k = ok
        return ok
    }

    private fun hasDecoderFor(width: Int, height: Int): Boolean {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            for (type in info.supportedTypes) {
                // The mime match ignores case and is checked against VIDEO_MIMES; any other type,
                // such as audio, is skipped.
                if (type.lowercase() !in VIDEO_MIMES) continue
                val caps = runCatching { info.getCapabilitiesForType(type) }.getOrNull() ?: continue
                val vc = caps.videoCapabilities ?: continue
                // One decoder that takes the size is enough to return true.
                if (runCatching { vc.isSizeSupported(width, height) }.getOrDefault(false)) return true
            }
        }
        return false
    }

    // bloque la vidéo 4K (hauteur >= 2000) quand l'appareil n'a pas le décodeur.
    fun shouldBlock4k(videoHeight: Int): Boolean =
        videoHeight >= 2000 && !supports4k()

    private val VIDEO_MIMES = setOf(
        "video/hevc", "video/avc", "video/av01", "video/x-vnd.on2.vp9", "video/dolby-vision",
    )
}
