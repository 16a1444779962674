/*
 * Keeps the service list and labelled host list in memory, filled from a remote JSON config, a
 * SharedPreferences cache of that JSON, or a built-in fallback. loadCached applies the stored
 * JSON, and refresh fetches the panel config over HTTP and stores the body only if it parses into
 * at least one service; prefetch runs them in that order. services() and namedHosts() serve the
 * remote data when present and otherwise derive from the fallback. Only applyConfig writes both
 * volatile fields.
 */
package com.bravebex.livepro.network

import android.content.Context
import com.bravebex.livepro.device.deviceCode
import okhttp3.Request
import org.json.JSONObject

/**
 * Registro de hosts alimentado por el panel remoto (/api/config),
 * cacheado en SharedPreferences.
 */
object HostRegistry {

    private const val PREFS = "tlpanel"
    private const val KEY_CONFIG = "host_config_json"

    @Volatile private var remote: List<ServiceDef>? = null
    @Volatile private var remoteNamed: List<NamedHost>? = null

    fun services(): List<ServiceDef> = remote ?: hardcoded()

    /** Hosts con etiqueta; si el panel no los define, se derivan de los servicios. */
    fun namedHosts(): List<NamedHost> {
        // Labels supplied by the panel take precedence over ones derived from services.
        remoteNamed?.let { return it }
        val out = mutableListOf<NamedHost>()
        services().forEach { svc ->
            svc.hosts.forEachIndexed { i, h ->
                val label = if (svc.hosts.size == 1) svc.label else "${svc.label} ${i + 1}"
                out.add(NamedHost(label, h, svc.key, svc.label))
            }
        }
        return out
    }

    /** Fallback embebido cuando no hay config remota. */
    private fun hardcoded(): List<ServiceDef> = listOf(
        ServiceDef("premium", "Premium", listOf("http://premium.example")),
        ServiceDef("standard", "Standard", listOf("http://standard-host.example"))
    )

    /** Carga la config cacheada (no-red) en memoria. */
    fun loadCached(context: Context) {
        // Once any config is in memory the cache is not read again, so an already applied config
        // is kept.
        if (remote != null) return
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG, null) ?: return
        applyConfig(json)
    }

    /** Caché y luego red: lo que la pantalla de login pide antes de listar los hosts. */
    fun prefetch(context: Context) {
        loadCached(context)
        // The cache comes first so hosts are available even if the network call fails; execute()
        // blocks the calling thread.
        refresh(context)
    }

    /** Refresca la config desde el panel y la cachea. Silencioso ante fallos. */
    fun refresh(context: Context) {
        // Any exception during the request or parsing is swallowed, leaving the current config
        // unchanged.
        runCatching {
            val req = Request.Builder()
                .url("https://panel.example/api/config?device_id=${context.deviceCode()}")
                .get().build()
            baseHttpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body?.string() ?: return
                // Only a body that yields at least one service is cached, so a bad reply keeps the
                // previous cached config.
                if (applyConfig(body)) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY_CONFIG, body).apply()
                }
            }
        }
    }

    private fun applyConfig(json: String): Boolean {
        val svc = parse(json) ?: return false
        if (svc.isEmpty()) return false
        remote = svc
        // Replaced even with null, so a config without named_hosts falls back to labels derived
        // from the new services.
        remoteNamed = parseNamed(json)
        return true
    }

    /**
     * A missing required key or wrong type anywhere makes the whole result null.
     */
    private fun parse(json: String): List<ServiceDef>? = runCatching {
        val arr = JSONObject(json).getJSONArray("services")
        val out = mutableListOf<ServiceDef>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val hostsArr = o.getJSONArray("hosts")
            val hosts = mutableListOf<String>()
            for (j in 0 until hostsArr.length()) hosts.add(hostsArr.getString(j))
            if (hosts.isEmpty()) continue
            out.add(
                ServiceDef(
                    key = o.getString("key"),
                    label = o.optString("label", o.getString("key")),
                    hosts = hosts
                )
            )
        }
        if (out.isEmpty()) null else out
    }.getOrNull()

    private fun parseNamed(json: String): List<NamedHost>? = runCatching {
        val arr = JSONObject(json).optJSONArray("named_hosts") ?: return@runCatching null
        val out = mutableListOf<NamedHost>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val url = o.optString("url")
            // optString gives an empty string for a missing url, so such entries are dropped.
            if (url.isBlank()) continue
            out.add(
                NamedHost(
                    label = o.optString("label", url),
                    url = url,
                    serviceKey = o.optString("service_key"),
                    serviceLabel = o.optString("service_label", o.optString("service_key"))
                )
            )
        }
        if (out.isEmpty()) null else out
    }.getOrNull()
}
