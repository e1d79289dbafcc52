// Stand-in for the Eltetor ad server and CDN (server.eltetor.com, cdn.eltetor.com), which can't be
// had here: an HTTPS server on 127.0.0.1:443 that answers the SDK's init and ad requests from the
// apps and ad units in stubs/apps.properties and serves the files in stubs/cdn as the CDN. The JVM
// resolves both names to this machine through -Djdk.net.hosts.file=stubs/hosts and trusts
// stubs/eltetor-stub.p12 as its trust store.
package com.eltetor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object AdServerStub {

    internal val dir = File("stubs")
    private val password = "eltetor-stub".toCharArray()
    private val apps = Properties()
    private var server: HttpsServer? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        File(dir, "apps.properties").inputStream().use { apps.load(it) }
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "eltetor-stub.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/mediation-adapter/init", ::init)
            createContext("/vast/ad", ::vastAd)
            createContext("/", ::cdn)
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun app(key: String, field: String): String? = apps.getProperty("app.$key.$field")

    /** The api key of the request's bearer token, or null when it names no known app. */
    private fun apiKey(exchange: HttpExchange): String? {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return key?.takeIf { app(it, "bundle") != null }
    }

    private fun init(exchange: HttpExchange) {
        val request = body(exchange)
        val key = apiKey(exchange)
        if (key == null || app(key, "bundle") != request.optString("app_bundle")) {
            return send(exchange, 401, JSONObject().put("error", "unknown api key"))
        }
        val timeouts = app(key, "timeouts")!!.split(",").map { it.trim().toInt() }
        send(
            exchange, 200, JSONObject()
                .put("can_continue", app(key, "can_continue").toBoolean())
                .put("datadog", app(key, "datadog")!!.toInt())
                .put("timeouts", JSONObject().put("load", timeouts[0]).put("read", timeouts[1]).put("max", timeouts[2]))
                .put("omsdk", app(key, "omsdk").toBoolean())
        )
    }

    private fun vastAd(exchange: HttpExchange) {
        val request = body(exchange)
        val key = apiKey(exchange) ?: return send(exchange, 401, JSONObject().put("error", "unknown api key"))
        val unitId = request.optString("ad_unit_id")
        val unit = apps.getProperty("unit.$unitId", "").split(",").map { it.trim() }
        if (unit.size == 2 && unit[0] == key && unit[1] == "down") {
            return send(exchange, 503, JSONObject().put("error", "ad source unavailable"))
        }
        if (unit.size < 2 || unit[0] != key || !unit[1].toBoolean()) {
            return send(exchange, 204, null)
        }
        val requestId = UUID.randomUUID().toString()
        send(
            exchange, 200, JSONObject()
                .put("ad_request_id", requestId)
                .put("vast_url", "https://cdn.eltetor.com/vast/$unitId.xml?ad_request_id=$requestId")
        )
    }

    /** The CDN: the files under stubs/cdn, by path. */
    private fun cdn(exchange: HttpExchange) {
        val file = File(File(dir, "cdn"), exchange.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(File(dir, "cdn").canonicalPath)) {
            return send(exchange, 404, null)
        }
        val type = when (file.extension) {
            "html" -> "text/html; charset=utf-8"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject?) {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
            return
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
