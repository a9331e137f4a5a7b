/*
 * Stand-in for the outside hosts that the sync code calls (id.trackvendor.example,
 * spar.trackvendor.example, sync.example): one HTTPS listener on 127.0.0.1:443, reached at the
 * app's unchanged https names because the test JVM resolves them to loopback (the hosts file) and
 * trusts the listener's certificate (the trust store). The build makes both, and surefire's argLine
 * names them (pom.xml, standin.*). A request goes by its Host to SignInServer or TrackServer.
 * Used by tests: StandIns.start() before the app is driven, StandIns.stop() after. Binding port 443
 * needs root.
 */
package se.seltalin.spar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import se.seltalin.spar.sync.SyncRules
import se.seltalin.spar.sync.TraktRules

/** The listener and the two services behind it. */
object StandIns {
    val signIn = SignInServer()
    val tracks = TrackServer(signIn)

    /** Each answered request as "METHOD /path status", oldest first. */
    val log = CopyOnWriteArrayList<String>()

    private const val KEY = "spar.standin.server"
    private val PASSWORD = "standin".toCharArray()

    /**
     * Starts the listener once per JVM, points it at this class loader's services and forgets what
     * an earlier run left in them.
     */
    fun start() {
        stop()
        // Robolectric loads these classes once per sandbox while the port exists once per JVM, so
        // the listener is kept where every sandbox sees it.
        val properties = System.getProperties()
        synchronized(properties) {
            val server = properties[KEY] as HttpsServer? ?: listen().also { properties[KEY] = it }
            runCatching { server.removeContext("/") }
            server.createContext("/", ::route)
        }
    }

    /** Empties both services, so stray calls of later tests (the update check at start) find nothing. */
    fun stop() {
        signIn.reset()
        tracks.reset()
        log.clear()
    }

    private fun listen(): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("spar.standin.keystore")).inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD) }.keyManagers
        // The JDK's own TLS, not the provider Robolectric installs for the app.
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers, null, null) }
        // The JDK's TLS tables load once per JVM from the first EC provider, which under Robolectric
        // is Conscrypt, and it refuses some of their curves: load them with the JDK's own alone.
        val added = Security.getProviders().withIndex().filter { it.value.name == "Conscrypt" }
        added.forEach { Security.removeProvider(it.value.name) }
        try { tls.createSSLEngine() } finally { added.forEach { Security.insertProviderAt(it.value, it.index + 1) } }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    private fun route(exchange: HttpExchange) {
        try {
            when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                URL(SyncRules.TOKEN).host -> signIn.handle(exchange)
                URL(SyncRules.TRACKS).host, URL(TraktRules.TRAKTER).host -> tracks.handle(exchange)
                else -> exchange.reply(404, "no such host", "text/plain")
            }
        } catch (e: Exception) {
            runCatching { exchange.reply(500, e.toString(), "text/plain") }
        } finally {
            exchange.close()
        }
    }
}

/**
 * Sends [status] with [body] (none when empty) and the given headers, logged before the client can
 * see it, so the log keeps the order in which the client asked.
 */
internal fun HttpExchange.reply(status: Int, body: String = "", type: String = "application/json", vararg headers: Pair<String, String>) {
    StandIns.log += "$requestMethod ${requestURI.path} $status"
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

/** A query string or form body as a map; a name without a value maps to "". */
internal fun params(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter(String::isNotEmpty).associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

/** 32 random bytes, base64url: codes and tokens. */
internal fun randomToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
