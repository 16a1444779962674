package com.bravebex.livepro.network

import android.content.Context
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.clearTombstones
import com.bravebex.livepro.data.loadProfiles
import com.bravebex.livepro.data.loadTombstones
import com.bravebex.livepro.data.replaceProfiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-authoritative playlist sync.
 *
 * Reconciliation sends our still-unsynced LOCAL additions, the pending
 * tombstone removals, and our secret; the server returns its authoritative
 * list, which we adopt wholesale.
 *
 * Runs on the IO thread. Every failure mode leaves the local list untouched.
 */
object PlaylistSync {

    private val client = baseHttpClient
    private val JSON = "application/json; charset=utf-8".toMediaType()

    sealed interface SyncResult {
        data class Ok(val profiles: List<Profile>) : SyncResult
        data object AuthError : SyncResult   // 403
        data object Failure : SyncResult     // network / malformed / server error
    }

    /**
     * Reconcile the local playlist list against the server. Returns the
     * reconciled list to show, or the unchanged local list if anything is off.
     */
    suspend fun reconcile(context: Context): List<Profile> = withContext(Dispatchers.IO) {
        val local = context.loadProfiles()
        val creds = Telemetry.deviceCredentials() ?: return@withContext local

        // Only profiles not yet marked synced are sent as upserts; the server already holds the
        // synced ones.
        val upserts = local.filter { !it.synced }
        val removes = context.loadTombstones()

        // First attempt with the current secret.
        var result = sync(creds.first, creds.second, upserts, removes)

        // A 403 means the secret was rejected. Refresh the secret once and
        // retry exactly once.
        if (result is SyncResult.AuthError) {
            val rotated = Telemetry.refreshSecret() ?: return@withContext local
            result = sync(rotated.first, rotated.second, upserts, removes)
        }

        // A Failure, or a second AuthError after the retry, returns the local list untouched and
        // keeps the tombstones so they are sent again next time.
        val ok = result as? SyncResult.Ok ?: return@withContext local
        // The server list is authoritative — adopt it, marking everything synced.
        val adopted = ok.profiles.map { it.copy(synced = true) }
        context.replaceProfiles(adopted)
        // Tombstones are cleared only after the server list has been stored, so pending removals
        // are never dropped without a successful sync.
        context.clearTombstones()
        adopted
    }

    private fun sync(deviceId: String, secret: String, upserts: List<Profile>, removes: List<String>): SyncResult {
        val ups = JSONArray()
        for (p in upserts) {
            ups.put(
                JSONObject()
                    .put("username", p.username)
                    .put("host", p.host)
                    .put("password", p.password)
                    .put("service_key", p.serviceKey)
                    .put("service_label", p.serviceLabel)
                    .put("label", p.label ?: "")
                    .put("added_at", p.addedAt)
            )
        }
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("secret", secret)
            .put("upserts", ups)
            .put("removes", JSONArray(removes))

        val resp = post("/api/playlists/sync", body) ?: return SyncResult.Failure
        val (code, text) = resp
        if (code == 403) return SyncResult.AuthError
        // Non-2xx codes other than 403, or an absent body, count as Failure.
        if (code !in 200..299 || text == null) return SyncResult.Failure

        return try {
            val arr = JSONObject(text).getJSONArray("playlists")
            val list = mutableListOf<Profile>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing or blank service_key falls back to "standard".
                val sk = o.optString("service_key", "").ifBlank { "standard" }
                list.add(
                    Profile(
                        username = o.getString("username"),
                        host = o.optString("host", "").trimEnd('/'),
                        password = o.optString("password", ""),
                        serviceKey = sk,
                        serviceLabel = serviceLabel(sk),
                        label = parseLabel(o),
                        addedAt = o.optLong("added_at", System.currentTimeMillis()),
                        synced = true,
                        blocked = o.optBoolean("blocked", false),
                    )
                )
            }
            SyncResult.Ok(list)
        } catch (_: Throwable) {
            SyncResult.Failure
        }
    }

    private fun parseLabel(o: JSONObject): String? {
        if (o.isNull("label")) return null
        val s = o.optString("label", "").trim()
        // JSON null, a blank string, or the literal text "null" in any case all become null; for
        // example "  Null " gives null.
        return s.ifEmpty { null }?.takeUnless { it.equals("null", ignoreCase = true) }
    }

    /** Display name derived from service_key. */
    fun serviceLabel(key: String): String = when (key.lowercase()) {
        "premium" -> "Premium"
        "standard" -> "Standard"
        else -> key.replaceFirstChar { it.uppercase() }
    }

    /** POST JSON to the panel. Returns (httpCode, body) or null on I/O failure. */
    private fun post(path: String, body: JSONObject): Pair<Int, String?>? = try {
        val resp = client.newCall(
            Request.Builder()
                .url("https://panel.sync.example$path")
                .post(body.toString().toRequestBody(JSON))
                .build()
        ).execute()
        // The body is read inside use, which closes the response afterwards.
        resp.use { it.code to it.body?.string() }
    } catch (_: Throwable) {
        null
    }
}
