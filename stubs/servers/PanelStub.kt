// Replacement for the app's panel (panel.example, panel.sync.example, apppanel.example): host config,
// device registration with a secret, heartbeats, server-side playlists per device, the app release.
package stubs.servers

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PanelStub(private val cat: JsonObject) {
    private val gson = Gson()
    private val p = cat.getAsJsonObject("panel")
    private val secrets = ConcurrentHashMap<String, String>()
    private val events = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val playlists = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    fun handle(r: Req): Reply = when ("${r.method} ${r.host}${r.path}") {
        "GET panel.example/api/config" ->
            if (r.query["device_id"].isNullOrBlank()) Reply.text("device_id required", 400)
            else Reply.json(mapOf("services" to p.arr("services"), "named_hosts" to p.arr("named_hosts")))
        "POST panel.example/api/register" -> {
            val id = body(r).str("device_id")
            if (id.isBlank()) Reply.text("device_id required", 400)
            else Reply.json(mapOf("secret" to UUID.randomUUID().toString().also { secrets[id] = it }))
        }
        "POST panel.example/api/heartbeat" -> authed(r) { id, b ->
            synchronized(events) { events.getOrPut(id) { mutableListOf() }.add(b) }
            Reply.json(mapOf("ok" to true))
        }
        // What the panel's operator sees of a device's heartbeats (read by the tests).
        "GET panel.example/api/heartbeat" ->
            Reply.json(synchronized(events) { events[r.query["device_id"]].orEmpty().toList() })
        "POST panel.sync.example/api/playlists/sync" -> authed(r) { id, b -> sync(id, b) }
        // The operator puts a playlist on a device from the panel's side.
        "POST panel.sync.example/api/playlists/assign" -> {
            val b = body(r)
            synchronized(playlists) {
                playlists.getOrPut(b.str("device_id")) { linkedMapOf() }[b.str("username").lowercase()] = b
            }
            Reply.json(mapOf("ok" to true))
        }
        "GET apppanel.example/api/app/release" -> {
            val v = p.getAsJsonObject("release").str("version_name")
            Reply.json(mapOf("version_name" to v, "apk_url" to "https://apppanel.example/download/bravebex-$v.apk"))
        }
        else -> if (r.host == "apppanel.example" && r.path.startsWith("/download/"))
            Reply(200, "application/vnd.android.package-archive", ByteArray(p.getAsJsonObject("release").get("apk_bytes").asInt) { (it % 251).toByte() })
        else Reply.notFound
    }

    private fun body(r: Req): JsonObject = gson.fromJson(r.body, JsonObject::class.java) ?: JsonObject()

    private fun authed(r: Req, ok: (String, JsonObject) -> Reply): Reply {
        val b = body(r)
        val id = b.str("device_id")
        return if (id.isNotBlank() && secrets[id] != null && secrets[id] == b.str("secret")) ok(id, b)
        else Reply.json(mapOf("error" to "bad secret"), 403)
    }

    private fun sync(id: String, b: JsonObject): Reply = synchronized(playlists) {
        val mine = playlists.getOrPut(id) { linkedMapOf() }
        val ups = b.arr("upserts").objs()
        if (ups.any { u -> listOf("username", "host", "password").any { u.str(it).isBlank() } })
            return Reply.json(mapOf("error" to "username, host and password are required"), 422)
        ups.forEach { mine[it.str("username").lowercase()] = it }
        b.arr("removes").forEach { mine.remove(it.asString.lowercase()) }
        val blocked = p.arr("blocked_usernames").map { it.asString.lowercase() }
        Reply.json(mapOf("playlists" to mine.values.map { pl ->
            JsonObject().apply {
                for (k in listOf("username", "host", "password", "service_key", "label")) addProperty(k, pl.str(k))
                addProperty("added_at", pl.get("added_at")?.asLong ?: System.currentTimeMillis())
                addProperty("blocked", pl.str("username").lowercase() in blocked)
            }
        }))
    }
}
