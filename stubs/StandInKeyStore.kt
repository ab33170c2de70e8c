// Stand-in for the Android Keystore, which Robolectric lacks: a provider named "AndroidKeyStore"
// with the KeyStore and EC KeyPairGenerator that AndroidPairingIdentity calls, keeping software
// keys in memory. What the app does not call is unsupported.
package tech.dradavel.adler

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec

private val keys = HashMap<String, KeyPair>()

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class StandInKeyStore : Provider("AndroidKeyStore", "1", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * Only the spec's algorithm parameters and alias are used; purposes, digests and other
         * authorizations in the spec are not enforced, unlike the Android Keystore, which refuses
         * any use the spec did not allow.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(spec.algorithmParameterSpec) }
            .generateKeyPair()
            .also { keys[spec.keystoreAlias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in keys
        /**
         * Returns a software key whose encoding can be read, whereas Android Keystore private keys
         * return null from getEncoded.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.public?.let(::KeyCertificate)
        override fun engineGetCertificateChain(alias: String) = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
    }

    /** Carries only the public key, which is all the app reads of the Keystore's certificate. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = unsupported()
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, sigProvider: String) = unsupported()
        override fun toString() = "stand-in certificate"
    }
}
