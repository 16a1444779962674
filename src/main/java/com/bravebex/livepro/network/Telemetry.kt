/*
 * Registers this device with a remote server to get a per-device secret, keeps it in memory and in
 * shared preferences, and sends JSON heartbeat events signed with it. init must run first to set
 * the context, the device id and any saved secret; a blank device id skips registration. Public
 * calls either launch on a background IO scope or suspend, and each one passes through
 * ensureRegistered. There a mutex serializes register requests, so non-forced callers waiting
 * behind a successful one don't send another.
 */
package com.bravebex.livepro.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.bravebex.livepro.device.deviceCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Identidade + telemetria do painel.
 */
object Telemetry {
    private const val PREFS = "tlpanel"
    private const val KEY_SECRET = "device_secret"
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var secret: String? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = baseHttpClient
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val registerMutex = Mutex()

    @Volatile
    var deviceId: String = ""
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        deviceId = context.deviceCode()
        // Restores a secret saved by an earlier registration; it stays null if the preferences
        // hold none.
        secret = prefs()?.getString(KEY_SECRET, null)
    }

    fun register() {
        scope.launch { ensureRegistered(force = true) }
    }

    fun reportLogin(deviceCode: String, username: String, host: String, serviceKey: String) {
        scope.launch { ensureRegistered(force = false) }
    }

    fun heartbeat(event: String, content: String? = null, type: String? = null) {
        scope.launch {
            // Registers lazily; if that fails, the next line drops the event silently.
            if (secret == null) ensureRegistered(force = false)
            val s = secret ?: return@launch
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("secret", s)
                .put("event", event)
            // Optional fields are added only when non-null, so the server gets no key rather than
            // a null value.
            content?.let { body.put("content", it) }
            type?.let { body.put("type", it) }
            post("/api/heartbeat", body)
        }
    }

    /**
     * Returns the device id and secret, registering first if no secret is held; null when
     * registration yields nothing or the id is blank.
     */
    suspend fun deviceCredentials(): Pair<String, String>? {
        if (secret == null) ensureRegistered(force = false)
        val s = secret ?: return null
        if (deviceId.isBlank()) return null
        return deviceId to s
    }

    /**
     * Unlike deviceCredentials, this always re-registers and replaces the secret when the server
     * returns a new one; if that fails, the previous secret is returned.
     */
    suspend fun refreshSecret(): Pair<String, String>? {
        ensureRegistered(force = true)
        val s = secret ?: return null
        if (deviceId.isBlank()) return null
        return deviceId to s
    }

    private suspend fun ensureRegistered(force: Boolean) {
        if (!force && secret != null) return
        if (deviceId.isBlank()) return
        registerMutex.withLock {
            // Checked again inside the lock because another coroutine may have registered while
            // this one waited.
            if (!force && secret != null) return@withLock
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("brand", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .put("app_version", AppUpdate.INSTALLED_VERSION)
            val resp = post("/api/register", body) ?: return@withLock
            try {
                // A missing or empty "secret" leaves the current secret unchanged; unparsable JSON
                // is swallowed below.
                val newSecret = JSONObject(resp).optString("secret", "")
                if (newSecret.isNotEmpty()) {
                    secret = newSecret
                    prefs()?.edit()?.putString(KEY_SECRET, newSecret)?.apply()
                }
            } catch (_: Throwable) {}
        }
    }

    private fun post(path: String, body: JSONObject): String? {
        return try {
            val req = Request.Builder()
                .url("https://panel.example$path")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // Non-2xx responses and any exception both yield null, so callers can't tell them
            // apart.
            client.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        } catch (_: Throwable) { null }
    }

    /**
     * Null before init, which turns loading and saving the secret into no-ops.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
