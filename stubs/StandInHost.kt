// Stand-in for the private Host on a tailnet, which can't be had here: an HTTPS server on this
// machine at port 8443 that issues pairing links and runs the claim and complete steps for real.
// stubs/hosts points host.pairing-tailnet.example at this machine; stubs/host.p12 is its TLS key.
package tech.dradavel.adler

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInHost : AutoCloseable {
    private class Claim(val publicKey: PublicKey, val clientNonce: String, val challenge: String)

    /** Each ticket is in issued until claimed, then in claims until completed. */
    private val issued = HashMap<String, Long>()
    private val claims = HashMap<String, Claim>()
    val deviceIds = ArrayList<String>()
    val origin = "https://host.pairing-tailnet.example:8443/adler-pair"

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0).apply {
        val password = "adler-stand-in".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { File("stubs/host.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password) }.keyManagers
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys, null, null) })
        createContext("/adler-pair/v1/") { exchange ->
            val answer = runCatching {
                check(exchange.requestMethod == "POST")
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                when (exchange.requestURI.path) {
                    "/adler-pair/v1/claim" -> claim(body)
                    "/adler-pair/v1/complete" -> complete(body)
                    else -> null
                }
            }.getOrNull()?.toString()?.toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 403 else 200, answer?.size?.toLong() ?: -1L)
            exchange.responseBody.use { if (answer != null) it.write(answer) }
        }
        start()
    }

    /** A link as the Host shows it to be scanned, valid for five minutes. */
    @Synchronized
    fun issueLink(): String {
        val ticket = randomBase64Url(32)
        val expires = System.currentTimeMillis() / 1000L + 300L
        issued[ticket] = expires
        return "adler://pair?v=1&host=${URLEncoder.encode(origin, "UTF-8")}&ticket=$ticket&expires=$expires"
    }

    @Synchronized
    private fun claim(body: JSONObject): JSONObject {
        val ticket = body.getString("ticket")
        check(issued.remove(ticket)!! > System.currentTimeMillis() / 1000L)
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(body.getString("devicePublicKey"))))
        val claim = Claim(publicKey, body.getString("clientNonce"), randomBase64Url(32))
        claims[ticket] = claim
        return JSONObject().put("challenge", claim.challenge)
    }

    @Synchronized
    private fun complete(body: JSONObject): JSONObject {
        val ticket = body.getString("ticket")
        val claim = claims.remove(ticket)!!
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(claim.publicKey)
            update(pairingProofBytes(ticket, claim.clientNonce, claim.challenge))
        }
        check(verifier.verify(Base64.getUrlDecoder().decode(body.getString("signature"))))
        return JSONObject().put("deviceId", randomBase64Url(32).also(deviceIds::add))
    }

    override fun close() = server.stop(0)
}
