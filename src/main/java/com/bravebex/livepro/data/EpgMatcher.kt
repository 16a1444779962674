package com.bravebex.livepro.data

import java.util.HashMap
import java.util.HashSet
import kotlin.math.abs
import kotlin.text.Regex

// Ordnet Live-Kanäle ihrem EPG zu, indem normalisierte Kanalnamen mit den
// normalisierten Anzeigenamen der EPG-Kanäle abgeglichen werden.
object EpgMatcher {

    // Landeskürzel, die am PRÄFIX des Namens abgezogen werden ("PL: ZDF", "UK| SKY NEWS").
    // Ein Kürzel mitten im Namen ("Focus TV USA") wird NICHT entfernt.
    private val COUNTRY = setOf("PL", "UK", "GB", "DE", "FR", "US", "USA", "IT", "ES", "PT", "NL", "BE", "AT", "CH", "IE", "SE", "NO", "DK", "FI", "EU", "TR", "RU", "UA", "CZ", "SK", "HU", "RO", "GR", "AR", "BR", "MX", "CA", "AU", "IN")
    /**
     * \b stops "USATV" from losing "US". For "USA: X", "US" fails at \b and the regex backtracks
     * to "USA".
     */
    private val COUNTRY_PREFIX = Regex("^\\s*(${COUNTRY.joinToString("|")})\\b[\\s:|/\\-]*")

    // IPTV-Qualifizierer, die nicht zur Kanalidentität gehören.
    private val TAGS = setOf("HD", "FHD", "UHD", "SD", "4K", "8K", "HEVC", "H265", "H264", "RAW", "VIP", "FPS", "DOLBY", "ATMOS", "MULTI", "BACKUP", "BK", "ALT", "PLUS", "PPV")

    // Zahlwörter als eigene Token werden durch Ziffern ersetzt ("TWO" -> "2").
    private val NUM_WORDS = mapOf("ONE" to "1", "TWO" to "2", "THREE" to "3", "FOUR" to "4", "FIVE" to "5", "SIX" to "6", "SEVEN" to "7", "EIGHT" to "8", "NINE" to "9", "TEN" to "10")

    // Diakritische Zeichen entfernen und den Namen an Nicht-Alphanumerischem in Token zerlegen.
    private val COMBINING = Regex("\\p{Mn}+")
    private val SPLIT = Regex("[^A-Z0-9]+")

    // Bildrate/Auflösung als Token, z.B. "50FPS" oder "1080P".
    private val DECOR_TOKEN = Regex("^\\d+(FPS|P)$")

    // Kurzes Präfix (bis 15 Zeichen) vor einem Doppelpunkt wird abgeschnitten.
    private val COLON_PREFIX = Regex("^[^:]{1,15}:\\s*")

    // Trennzeilen wie "####" oder "======" (mind. 3 in Folge) sind keine Kanäle.
    private val SEPARATOR = Regex("#{3,}|={3,}|\\*{3,}|~{3,}|—{3,}")

    class Index(val byName: Map<String, String>,        // normalisierter Name -> EPG-Kanal-ID
                val idsWithPrograms: Set<String>) {     // alle EPG-Kanal-IDs
        val isEmpty get() = idsWithPrograms.isEmpty()
    }

    fun normalize(raw: String): String {
        // NFKD plus mark removal turns "É" into "E". Uppercasing must come first because every
        // pattern and set here is uppercase-only.
        var s = java.text.Normalizer.normalize(raw, java.text.Normalizer.Form.NFKD).replace(COMBINING, "").uppercase()
        s = COLON_PREFIX.replace(s, "")
        // Example: "UK| SKY NEWS 50FPS" becomes "SKY NEWS 50FPS" here and "SKYNEWS" after the
        // loop.
        s = COUNTRY_PREFIX.replace(s, "")
        val out = StringBuilder()
        for (tok in s.split(SPLIT)) {
            if (tok.isBlank() || tok in TAGS || DECOR_TOKEN.matches(tok)) continue
            // Tokens are joined without a separator, so "SKY NEWS" and "SKYNEWS" give the same
            // key.
            out.append(NUM_WORDS[tok] ?: tok)
        }
        return out.toString()
    }

    // Baut den Index aus einem geladenen EPG-Paket.
    fun buildIndex(defs: List<Pair<String, String>>): Index {   // channelId, displayName
        val byName = HashMap<String, String>(defs.size * 2)
        val ids = HashSet<String>(defs.size * 2)
        for ((id, name) in defs) {
            ids.add(id)
            val k = normalize(name)
            // Every id counts toward isEmpty, even when its name yields no key.
            if (k.length >= 2) byName.putIfAbsent(k, id)        // bei gleichem Schlüssel gewinnt der erste Eintrag
        }
        return Index(byName, ids)
    }

    // EPG-ChannelId für einen Live-Kanalnamen oder null.
    fun resolve(channelName: String, index: Index): String? {
        // Separators are checked on the raw name because normalize strips '#', '=' and similar
        // characters.
        if (index.isEmpty || SEPARATOR.containsMatchIn(channelName)) return null
        val k = normalize(channelName)
        if (k.length < 2) return null
        index.byName[k]?.let { return it }                      // 1. Exakter Treffer
        // Two- and three-character keys are contained in too many names for a substring match.
        if (k.length < 4) return null                           // kurze Schlüssel nur exakt

        // 2. Unscharfer Abgleich: ein Schlüssel enthält den anderen, der Längenunterschied
        //    ist höchstens 3; der kleinste Unterschied gewinnt.
        var best: String? = null
        var bestDelta = Int.MAX_VALUE
        for ((key, id) in index.byName) {
            if (key.length < 4 || !(key.contains(k) || k.contains(key))) continue
            val d = abs(key.length - k.length)
            // Strict comparison keeps the first candidate on ties, and that depends on HashMap
            // iteration order.
            if (d > 3 || d >= bestDelta) continue
            bestDelta = d; best = id
            if (d == 0) break
        }
        return best
    }
}
