/*
 * Provides stateless helpers for checking signed-photo material: decoding Base64 X.509
 * certificates and public keys, walking a certificate chain up to a given root, verifying ECDSA
 * signatures, building key-sorted JSON for signing, and hashing. The verify and self-signed checks
 * catch every exception, log it where they log, and return false. The parse methods let decoding
 * and certificate errors propagate to the caller. createCanonicalJson sorts the top-level keys and
 * passes nested maps and lists to two private helpers, which recurse into each other. Algorithm
 * names come from Constants.
 */
package net.selvalin.genyou.utils

import android.util.Log

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec

import org.json.JSONArray
import org.json.JSONObject

object CryptoUtils {
    private const val TAG = "CryptoUtils"

    /**
     * Parse X.509 certificate from Base64 string
     */
    fun parseCertificateFromBase64(base64Cert: String): X509Certificate {
        val certBytes = base64Cert.fromBase64()
        val certFactory = CertificateFactory.getInstance("X.509")
        // Any Base64 or certificate parsing failure throws here. Callers that need a Boolean
        // result must catch the exception themselves.
        return certFactory.generateCertificate(ByteArrayInputStream(certBytes)) as X509Certificate
    }

    /**
     * Parse certificate chain from Base64 strings
     */
    fun parseCertificateChain(base64Certs: List<String>): List<X509Certificate> {
        // map throws at the first bad entry, so a partial list is never returned. Input order is
        // kept, which verifyCertificateChain relies on: leaf first.
        return base64Certs.map { parseCertificateFromBase64(it) }
    }

    /**
     * Verify certificate chain
     */
    fun verifyCertificateChain(
        chain: List<X509Certificate>,
        rootCertificate: X509Certificate
    ): Boolean {
        return try {
            // An empty chain is rejected here. Without this check, chain.last() below would throw.
            if (chain.isEmpty()) {
                Log.e(TAG, "Certificate chain is empty")
                return false
            }

            // Verify each certificate in chain
            for (i in 0 until chain.size - 1) {
                val cert = chain[i]
                val issuer = chain[i + 1]

                // Check if cert is signed by issuer, and the issuer is a CA
                cert.verify(issuer.publicKey)
                // basicConstraints returns -1 for a non-CA certificate and otherwise the path
                // length limit, so any value of 0 or more passes.
                if (issuer.basicConstraints < 0) {
                    Log.e(TAG, "Issuer at index ${i + 1} is not a CA certificate")
                    return false
                }

                // Check validity period
                cert.checkValidity()
            }

            // Verify last certificate is signed by root CA
            val lastCert = chain.last()
            // The loop stops one short of the end, so the last element gets both its signature
            // check and its validity check here.
            lastCert.verify(rootCertificate.publicKey)
            lastCert.checkValidity()

            true
        } catch (e: Exception) {
            Log.e(TAG, "Certificate chain verification failed", e)
            false
        }
    }

    /**
     * Verify ECDSA signature
     */
    fun verifySignature(
        data: ByteArray,
        signature: ByteArray,
        publicKey: PublicKey
    ): Boolean {
        return try {
            // The JCA SHA256withECDSA verifier hashes the data itself, so callers pass raw bytes,
            // not a digest. It expects a DER-encoded signature.
            val signatureInstance = Signature.getInstance(Constants.SIGNATURE_ALGORITHM)
            signatureInstance.initVerify(publicKey)
            signatureInstance.update(data)
            signatureInstance.verify(signature)
        } catch (e: Exception) {
            Log.e(TAG, "Signature verification failed", e)
            false
        }
    }

    /**
     * Parse public key from Base64
     */
    fun parsePublicKeyFromBase64(base64Key: String): PublicKey {
        val keyBytes = base64Key.fromBase64()
        val keyFactory = KeyFactory.getInstance(Constants.KEY_ALGORITHM)
        // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes.
        val keySpec = X509EncodedKeySpec(keyBytes)
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Create canonical JSON representation for signing
     */
    fun createCanonicalJson(metadata: Map<String, Any?>): String {
        // Sort keys and create deterministic JSON
        val json = JSONObject()

        // Sort keys alphabetically
        val sortedKeys = metadata.keys.sorted()

        // Keys are sorted in String natural order. For example, "b", "a", "A" are inserted as A,
        // a, b. The output is ordered only if the JSONObject keeps insertion order.
        for (key in sortedKeys) {
            val value = metadata[key]
            when (value) {
                // JSONObject.put with a Kotlin null would remove the key, so JSONObject.NULL keeps
                // the key present with a JSON null value.
                null -> json.put(key, JSONObject.NULL)
                is String -> json.put(key, value)
                is Number -> json.put(key, value)
                is Boolean -> json.put(key, value)
                is Map<*, *> -> json.put(key, createCanonicalJsonObject(value as Map<String, Any?>))
                is List<*> -> json.put(key, createCanonicalJsonArray(value))
                else -> json.put(key, value.toString())
            }
        }

        // toString writes compact JSON with no added whitespace.
        return json.toString()
    }


    /**
     * Helper function to create canonical JSON object from Map
     */
    private fun createCanonicalJsonObject(map: Map<String, Any?>): JSONObject {
        // This mirrors the top-level builder but returns the JSONObject so the parent can nest it.
        // Keys are assumed to be Strings because of the unchecked cast at each call site.
        val json = JSONObject()
        val sortedKeys = map.keys.sorted()

        for (key in sortedKeys) {
            val value = map[key]
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is String -> json.put(key, value)
                is Number -> json.put(key, value)
                is Boolean -> json.put(key, value)
                is Map<*, *> -> json.put(key, createCanonicalJsonObject(value as Map<String, Any?>))
                is List<*> -> json.put(key, createCanonicalJsonArray(value))
                else -> json.put(key, value.toString())
            }
        }

        return json
    }

    /**
     * Helper function to create canonical JSON array from List
     */
    private fun createCanonicalJsonArray(list: List<*>): JSONArray {
        // List items keep their original order, since position in an array carries meaning. Only
        // map keys are sorted.
        val array = JSONArray()

        for (item in list) {
            when (item) {
                null -> array.put(JSONObject.NULL)
                is String -> array.put(item)
                is Number -> array.put(item)
                is Boolean -> array.put(item)
                is Map<*, *> -> array.put(createCanonicalJsonObject(item as Map<String, Any?>))
                is List<*> -> array.put(createCanonicalJsonArray(item))
                else -> array.put(item.toString())
            }
        }

        return array
    }
    /**
     * Compute SHA-256 hash
     */
    fun sha256(data: ByteArray): ByteArray {
        // This delegates to the ByteArray sha256 extension. sha256Hex applies toHex to the same
        // result.
        return data.sha256()
    }

    /**
     * Compute SHA-256 hash and return as hex string
     */
    fun sha256Hex(data: ByteArray): String {
        return data.sha256().toHex()
    }

    /**
     * Get certificate subject DN
     */
    fun getSubjectDN(certificate: X509Certificate): String {
        // X500Principal.getName() returns the distinguished name in RFC 2253 format.
        return certificate.subjectX500Principal.name
    }

    /**
     * Get certificate issuer DN
     */
    fun getIssuerDN(certificate: X509Certificate): String {
        return certificate.issuerX500Principal.name
    }

    /**
     * Check if certificate is self-signed
     */
    fun isSelfSigned(certificate: X509Certificate): Boolean {
        return try {
            // This succeeds only if the certificate's signature verifies with its own public key.
            // Any exception, including an unsupported algorithm, yields false.
            certificate.verify(certificate.publicKey)
            true
        } catch (e: Exception) {
            false
        }
    }
}
