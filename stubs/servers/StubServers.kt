// Replacement servers for the hosts the app calls (the panel, the Xtream portals, TMDB, ESPN, TheSportsDB
// and their image hosts), which can't be reached here. Every host name points at 127.0.0.1 through the
// JDK hosts file stubs/hosts; this listens there on port 80 (http) and 443 (https, one self-signed
// certificate for every name, made by the build). Surefire starts it as a JUnit run listener, so it is
// up for every test run and for the start command. Answers are computed from catalogue.json, the
// request and the clock.
package stubs.servers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServers : RunListener() {
    override fun testRunStarted(description: Description?) = start()

    companion object {
        @Volatile private var started = false

        @Synchronized fun start() {
            if (started) return
            started = true
            val catalogue = Gson().fromJson(File(System.getProperty("stubs.catalogue")).readText(), JsonObject::class.java)
            val handler = Handler(catalogue)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val ssl = sslContext()
            // Robolectric later puts Conscrypt first among the JVM's security providers; the JDK's TLS
            // tables must be set up before that, so one engine is made now.
            ssl.createSSLEngine()
            try {
                HttpServer.create(InetSocketAddress("127.0.0.1", 80), 64).apply {
                    createContext("/", handler::handle); executor = pool; start()
                }
                HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
                    httpsConfigurator = HttpsConfigurator(ssl)
                    createContext("/", handler::handle); executor = pool; start()
                }
            } catch (e: BindException) {
                System.err.println("stub servers: ports 80/443 already taken (${e.message}); using what listens there")
            }
        }

        private fun sslContext(): SSLContext {
            val pass = "changeit".toCharArray()
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("stubs.keystore")).use { ks.load(it, pass) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}

/** A request as the handlers see it: host, path, query parameters and body. */
class Req(val host: String, val path: String, val query: Map<String, String>, val body: String, val method: String)

class Reply(val code: Int, val type: String, val bytes: ByteArray) {
    companion object {
        fun json(o: Any, code: Int = 200) = Reply(code, "application/json", GsonBuilder().serializeNulls().create().toJson(o).toByteArray())
        fun text(s: String, code: Int = 200, type: String = "text/plain") = Reply(code, type, s.toByteArray())
        val notFound = text("not found", 404)
    }
}

class Handler(private val cat: JsonObject) {
    private val panel = PanelStub(cat)
    private val portal = PortalStub(cat)
    private val tmdb = TmdbStub(cat)
    private val sports = SportsStub(cat)

    fun handle(ex: HttpExchange) {
        val reply = runCatching {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val req = Req(host, ex.requestURI.path, query, ex.requestBody.readBytes().decodeToString(), ex.requestMethod)
            when (host) {
                "panel.example", "panel.sync.example", "apppanel.example" -> panel.handle(req)
                "api.themoviedb.org" -> tmdb.handle(req)
                "site.api.espn.com", "www.thesportsdb.com" -> sports.handle(req)
                "image.tmdb.org", "a.espncdn.com", "r2.thesportsdb.com" -> Reply(200, "image/png", Media.png(req.path))
                else -> portal.handle(req)
            }
        }.getOrElse { Reply.text("stub error: $it", 500) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }
}

fun JsonObject.str(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
fun JsonObject.arr(k: String): JsonArray = getAsJsonArray(k) ?: JsonArray()
fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }
fun nowSec(): Long = System.currentTimeMillis() / 1000
