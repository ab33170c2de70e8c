/*
 * Runs a two-step challenge-response pairing over HTTPS against the link's host origin, signing
 * with the device identity. pair() posts a claim carrying the ticket, the public key and a fresh
 * nonce, then checks the returned challenge. It signs the proof bytes, posts completion and
 * validates the returned device id. Failures that reach pair()'s catch blocks become a Failed
 * result with a user-facing message. postJson funnels transport and status errors into
 * PairingHttpException.
 */
package tech.dradavel.adler

import android.security.keystore.UserNotAuthenticatedException
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class TailnetPairingClient(
    private val identity: AndroidPairingIdentity = AndroidPairingIdentity(),
) {
    /**
     * The proof signs the same ticket and client nonce sent in the claim, so the nonce is
     * generated once and reused across both requests.
     */
    fun pair(link: PairingLink): PairingAttemptResult = try {
        val clientNonce = randomBase64Url(32)
        val publicKey = identity.publicKey()
        val challenge = postJson(
            endpoint = "${link.hostOrigin}/v1/claim",
            body = JSONObject()
                .put("ticket", link.ticket)
                .put("devicePublicKey", publicKey)
                .put("clientNonce", clientNonce),
        ).optString("challenge")
        if (!pairingNoncePattern.matches(challenge)) {
            return PairingAttemptResult.Failed("The Host sent an invalid challenge. Pairing stayed local.")
        }

        val signature = identity.sign(pairingProofBytes(link.ticket, clientNonce, challenge))
        val deviceId = postJson(
            endpoint = "${link.hostOrigin}/v1/complete",
            body = JSONObject()
                .put("ticket", link.ticket)
                .put("signature", signature),
        ).optString("deviceId")
        if (!pairingDeviceIdPattern.matches(deviceId)) {
            return PairingAttemptResult.Failed("The Host did not finish pairing. Scan a new code.")
        }
        PairingAttemptResult.Succeeded(PairedHost(link.hostOrigin, deviceId))
    } catch (_: UserNotAuthenticatedException) {
        PairingAttemptResult.Failed("Unlock this phone, then scan a fresh code.")
    } catch (_: PairingHttpException) {
        // These catches are ordered so the specific exceptions are matched before the generic
        // Exception handler.
        PairingAttemptResult.Failed("The code expired or the private Host is unavailable. Scan a fresh code.")
    } catch (_: Exception) {
        PairingAttemptResult.Failed("Pairing did not finish. Adler stayed local.")
    }

    private fun postJson(endpoint: String, body: JSONObject): JSONObject {
        // A URL that does not open an HTTPS connection fails the cast and is rejected before any
        // request is sent.
        val connection = URL(endpoint).openConnection() as? HttpsURLConnection
            ?: throw PairingHttpException()
        // Redirects are not followed, so a 3xx reply fails the 2xx status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doOutput = true
        return try {
            connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            if (connection.responseCode !in 200..299) throw PairingHttpException()
            JSONObject(connection.inputStream.bufferedReader(StandardCharsets.UTF_8).readBounded())
        } catch (error: PairingHttpException) {
            // It is rethrown as is so the generic catch below does not wrap it again. Other
            // errors, including JSON parsing, become PairingHttpException.
            throw error
        } catch (error: Exception) {
            throw PairingHttpException(error)
        } finally {
            connection.disconnect()
        }
    }
}
