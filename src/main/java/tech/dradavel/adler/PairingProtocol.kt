/*
 * Client-side pieces of the pairing proof. AndroidPairingIdentity holds one signing key in the
 * Android Keystore. It exports the public key and signs bytes, and base64Url encodes both results.
 * pairingProofBytes builds the exact message to sign from the ticket, client nonce and challenge.
 * randomBase64Url makes random strings, and readBounded limits how much of a reply is read.
 */
package tech.dradavel.adler

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedReader
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

private const val PAIRING_KEY_ALIAS = "adler_pairing_identity_v1"

private const val MAX_PAIRING_RESPONSE_BYTES = 8 * 1024

/**
 * One EC P-256 key in the Android Keystore, made on first use; it signs only within 30 s of an unlock.
 */
class AndroidPairingIdentity {
    /**
     * Each call loads the keystore again and creates the key only when the alias is missing, so
     * publicKey and sign work in either order.
     */
    private fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(PAIRING_KEY_ALIAS)) {
            // The key is created with the sign purpose only and the SHA-256 digest only.
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(PAIRING_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationParameters(
                            30,
                            KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                        .build()
                )
            }.generateKeyPair()
        }
        return keyStore
    }

    /**
     * For an EC key, encoded gives the X.509 SubjectPublicKeyInfo bytes.
     */
    fun publicKey(): String = base64Url(keyStore().getCertificate(PAIRING_KEY_ALIAS).publicKey.encoded)

    fun sign(bytes: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        // The key is fetched with no password, and the signature SHA256withECDSA returns is
        // DER-encoded.
        initSign(keyStore().getKey(PAIRING_KEY_ALIAS, null) as PrivateKey)
        update(bytes)
        base64Url(sign())
    }
}

internal val pairingNoncePattern = Regex("[A-Za-z0-9_-]{32,128}")

internal val pairingDeviceIdPattern = Regex("[A-Za-z0-9_-]{12,128}")

/**
 * Changing the prefix, the field order or the newlines changes the signed bytes, so a verifier
 * must rebuild exactly this string.
 */
fun pairingProofBytes(ticket: String, clientNonce: String, challenge: String): ByteArray =
    "adler-pair/v1\n$ticket\n$clientNonce\n$challenge".toByteArray(StandardCharsets.UTF_8)

/**
 * For example, 32 bytes give a 43-character string, which falls within the 32-to-128 range of
 * pairingNoncePattern.
 */
internal fun randomBase64Url(byteCount: Int): String =
    ByteArray(byteCount).also(SecureRandom()::nextBytes).let(::base64Url)

internal fun base64Url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

// Reads the whole response, failing once it grows past the size limit.
internal fun BufferedReader.readBounded(): String {
    val output = StringBuilder()
    val buffer = CharArray(512)
    while (true) {
        // read returns -1 at end of stream. The check runs before appending, so up to 8,192 chars
        // pass and one more throws.
        val read = read(buffer)
        if (read < 0) break
        if (output.length + read > MAX_PAIRING_RESPONSE_BYTES) {
            throw PairingHttpException()
        }
        output.appendRange(buffer, 0, read)
    }
    return output.toString()
}
