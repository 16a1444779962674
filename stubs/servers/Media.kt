// Media the replacement servers hand out: silent MP3 (MPEG-1 Layer III frames with no audio data) as a
// file for movies and episodes and as HLS packed-audio segments for live channels, and solid PNG images.
package stubs.servers

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Media {
    private const val FRAME_BYTES = 417          // 128 kbit/s, 44.1 kHz, mono, no padding
    private const val FRAME_SEC = 1152.0 / 44100
    private const val SEGMENT_SEC = 4
    private val frame = ByteArray(FRAME_BYTES).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte()
    }

    private fun silence(seconds: Double): ByteArray {
        val out = ByteArrayOutputStream()
        repeat((seconds / FRAME_SEC).toInt() + 1) { out.write(frame) }
        return out.toByteArray()
    }

    /** A 30-second silent MP3. */
    fun file(): ByteArray = silence(30.0)

    /** Sliding live window of three segments ending at the current one. */
    fun livePlaylist(streamId: Int): String {
        val seq = nowSec() / SEGMENT_SEC
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SEC\n#EXT-X-MEDIA-SEQUENCE:${seq - 2}\n")
            for (s in seq - 2..seq) append("#EXTINF:$SEGMENT_SEC.0,\n${streamId}_$s.mp3\n")
        }
    }

    /** One segment, its start time given as the HLS packed-audio ID3 timestamp (90 kHz). */
    fun liveSegment(seq: Long): ByteArray {
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray() + 0
        val pts = (seq * SEGMENT_SEC * 90_000L) and 0x1FFFFFFFFL
        val priv = owner + ByteArray(8) { i -> (pts shr (56 - 8 * i)).toByte() }
        val frameHeader = "PRIV".toByteArray() + syncSafe(priv.size) + byteArrayOf(0, 0)
        val tag = "ID3".toByteArray() + byteArrayOf(4, 0, 0) + syncSafe(frameHeader.size + priv.size)
        return tag + frameHeader + priv + silence(SEGMENT_SEC.toDouble())
    }

    private fun syncSafe(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())

    /** A small solid image whose colour follows the path, so different pictures differ. */
    fun png(path: String): ByteArray {
        val img = BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(Color.HSBtoRGB((path.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.8f))
        g.fillRect(0, 0, 32, 48); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
