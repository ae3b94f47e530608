/*
 * A process-wide map in the companion holds all entries. setKeyEntry and both generators write it,
 * the generators under the spec's keystoreAlias, and Store reads it. Each EC leaf is signed by one
 * root key pair made once in the companion.
 */
package net.selvalin.genyou.stubs

// Stand-in for the device's hardware keystore (a device): the JCA provider "AndroidKeyStore" with
// software keys held in memory. EC key pairs get an attestation chain [leaf, stand-in attestation
// root] whose leaf carries the key attestation extension (KeyDescription) with the challenge asked
// for; AES keys serve security-crypto's master key. Without StrongBox (strongBox = false) a
// StrongBox key fails as it does on such a device.

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class FakeAndroidKeyStore : Provider(NAME, "1.0", "Stand-in Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Entry(val key: Key, val chain: Array<Certificate>?, val date: Date = Date())

    companion object {
        const val NAME = "AndroidKeyStore"
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
        const val ATTESTATION_VERSION = 300
        const val KEYMASTER_VERSION = 300
        private val entries = ConcurrentHashMap<String, Entry>()
        private val random = SecureRandom()

        /** Whether the device has StrongBox; a test may take it away. */
        var strongBox = true
        private val rootKeys: KeyPair = ecKeyPair()
        val attestationRoot: X509Certificate =
            certificate("CN=Stand-in Attestation Root", rootKeys.public, "CN=Stand-in Attestation Root", rootKeys.private, Date(), null)

        /** Installs an empty keystore, replacing an earlier one. */
        fun install() {
            Security.removeProvider(NAME)
            entries.clear()
            strongBox = true
            Security.addProvider(FakeAndroidKeyStore())
        }

        fun ecKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        fun certificate(
            subject: String, key: PublicKey, issuer: String, issuerKey: PrivateKey,
            notBefore: Date, notAfter: Date?, extension: Pair<String, ASN1Encodable>? = null
        ): X509Certificate {
            val end = notAfter ?: Date(notBefore.time + TimeUnit.DAYS.toMillis(3650))
            val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger(64, random).abs(), notBefore, end, X500Name(subject), key)
            extension?.let { builder.addExtension(ASN1ObjectIdentifier(it.first), false, it.second) }
            // A self-issued certificate is a root, so a CA
            if (subject == issuer) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey))
            return JcaX509CertificateConverter().getCertificate(holder)
        }

        /** KeyDescription: versions, security levels (1 TEE, 2 StrongBox), challenge, unique id, authorization lists. */
        private fun keyDescription(level: Int, challenge: ByteArray): ASN1Encodable = DERSequence(
            arrayOf(
                ASN1Integer(ATTESTATION_VERSION.toLong()), ASN1Enumerated(level),
                ASN1Integer(KEYMASTER_VERSION.toLong()), ASN1Enumerated(level),
                DEROctetString(challenge), DEROctetString(ByteArray(0)),
                DERSequence(), DERSequence()
            )
        )
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.date
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        /**
         * A certificate-only entry throws here, and isCertificateEntry is always false, whereas
         * Android's keystore also stores trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return when (val key = entry.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, entry.chain)
                else -> KeyStore.SecretKeyEntry(key as SecretKey)
            }
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("A KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            if (spec.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("No StrongBox on this device")
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val level = if (spec.isStrongBoxBacked) 2 else 1
            val extension = spec.attestationChallenge?.let { ATTESTATION_OID to keyDescription(level, it) }
            // The leaf's subject, serial and dates ignore the spec's certificate fields
            // (certificateSubject, certificateSerialNumber, certificateNotBefore,
            // certificateNotAfter), which Android's keystore uses for a key's certificate.
            val leaf = certificate(
                "CN=Android Keystore Key", pair.public, "CN=Stand-in Attestation Root", rootKeys.private,
                spec.keyValidityStart ?: Date(), spec.keyValidityForOriginationEnd, extension
            )
            // The chain is [leaf, root] even without a challenge, where a device gives one
            // self-signed certificate; the private key is a software key whose getEncoded gives
            // its bytes, where Android's keystore gives null.
            entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(leaf, attestationRoot))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            // This key's getEncoded gives the raw key bytes, unlike an Android Keystore key, which
            // gives null.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }
}
