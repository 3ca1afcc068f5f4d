// Stand-in TLS for the maker's servers (liga-identity-v2, liga-portal, liga-updates .example): an
// HTTPS server on one of this machine's loopback addresses, port 443, with the stand-in key and
// certificate of stubs/tls/stand-in.p12. stubs/hosts points the code's host names at these
// addresses and stubs/tls/truststore.p12 makes the JVM trust the certificate (surefire argLine).
package pt.liga.iptv.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun standInHttpsServer(address: String): HttpsServer {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File("stubs/tls/stand-in.p12").inputStream().use { load(it, password) }
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress(address, 443), 16).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool { task -> Thread(task, "stand-in-$address").apply { isDaemon = true } }
    }
}
