/*
 * Checks an Android key attestation certificate chain and reads the KeyDescription fields from its
 * leaf certificate. validateAttestationChain verifies each certificate's signature against the
 * next one, matches the last certificate's public key to the supplied root, parses the leaf's
 * extension, then checks every certificate's validity period. Any exception along that path
 * becomes a failed Result. The resulting AttestationData feeds the challenge comparison, the
 * security-level threshold and the JSON export, which turns numeric levels into Constants strings.
 */
package net.selvalin.genyou.crypto

import android.os.Build
import android.util.Log
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.toBase64
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.json.JSONObject
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AttestationManager @Inject constructor() {

    companion object {
        private const val TAG = "AttestationManager"
        
        // Attestation extension OID
        const val ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17"
        
        // Security levels
        private const val SECURITY_LEVEL_SOFTWARE = 0
        private const val SECURITY_LEVEL_TRUSTED_ENVIRONMENT = 1
        private const val SECURITY_LEVEL_STRONG_BOX = 2
    }

    /**
     * Holds the first six KeyDescription fields in sequence order. Because two fields are
     * ByteArrays, the generated equals and hashCode compare those arrays by identity, not content,
     * so challenge checks go through verifyChallenge.
     */
    data class AttestationData(
        val attestationVersion: Int,
        val attestationSecurityLevel: Int,
        val keymasterVersion: Int,
        val keymasterSecurityLevel: Int,
        val attestationChallenge: ByteArray,
        val uniqueId: ByteArray?,
        val softwareEnforced: Map<String, Any>,
        val teeEnforced: Map<String, Any>
    )

    fun validateAttestationChain(
        certificateChain: List<X509Certificate>,
        trustedRoot: X509Certificate
    ): Result<AttestationData> {
        /**
         * The empty-chain check returns its failure directly. Exceptions from chain verification,
         * parsing or checkValidity are caught below, so callers receive errors as Result values
         * rather than throws.
         */
        return try {
            if (certificateChain.isEmpty()) {
                return Result.failure(IllegalArgumentException("Certificate chain is empty"))
            }

            // The first certificate in the chain should contain the attestation extension
            val leafCertificate = certificateChain[0]
            
            // Verify the certificate chain up to the trusted attestation root
            verifyChainIntegrity(certificateChain, trustedRoot)
            
            // Extract and parse attestation data
            val attestationData = parseAttestationExtension(leafCertificate)
            
            // Validate certificate validity periods
            for (certificate in certificateChain) {
                // Throws if the current time falls outside a certificate's validity period. This
                // runs only after signatures and parsing succeed, so an expired chain with a bad
                // signature reports the signature error.
                certificate.checkValidity()
            }
            
            Log.d(TAG, "Attestation validation successful")
            Log.d(TAG, "Security level: ${attestationData.attestationSecurityLevel}")
            
            Result.success(attestationData)
            
        } catch (e: Exception) {
            Log.e(TAG, "Attestation validation failed", e)
            Result.failure(e)
        }
    }

    private fun verifyChainIntegrity(chain: List<X509Certificate>, trustedRoot: X509Certificate) {
        // For a three-certificate chain, i takes 0 and 1: certificate 0 is checked with
        // certificate 1's key, and certificate 1 with certificate 2's. A one-element chain skips
        // the loop, leaving only the root-key comparison.
        for (i in 0 until chain.size - 1) {
            val cert = chain[i]
            val issuerCert = chain[i + 1]
            
            try {
                cert.verify(issuerCert.publicKey)
            } catch (e: Exception) {
                throw IllegalStateException("Certificate chain verification failed at index $i", e)
            }
        }
        // Compares encoded public-key bytes rather than whole certificates, so a root certificate
        // reissued with the same key still matches.
        if (!chain.last().publicKey.encoded.contentEquals(trustedRoot.publicKey.encoded)) {
            throw IllegalStateException("Certificate chain does not end at the trusted attestation root")
        }
    }

    fun parseAttestationExtension(certificate: X509Certificate): AttestationData {
        val extensionValue = certificate.getExtensionValue(ATTESTATION_EXTENSION_OID)
            ?: throw IllegalArgumentException("Certificate does not contain attestation extension")

        // The extension value is an OCTET STRING holding the DER KeyDescription sequence
        val keyDescription = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extensionValue).octets)
        // Fields are read by position 0 to 5. A sequence shorter than six elements throws on
        // getObjectAt, and intValueExact throws if a value does not fit in an Int.
        return AttestationData(
            attestationVersion = ASN1Integer.getInstance(keyDescription.getObjectAt(0)).intValueExact(),
            attestationSecurityLevel = ASN1Enumerated.getInstance(keyDescription.getObjectAt(1)).intValueExact(),
            keymasterVersion = ASN1Integer.getInstance(keyDescription.getObjectAt(2)).intValueExact(),
            keymasterSecurityLevel = ASN1Enumerated.getInstance(keyDescription.getObjectAt(3)).intValueExact(),
            attestationChallenge = ASN1OctetString.getInstance(keyDescription.getObjectAt(4)).octets,
            uniqueId = ASN1OctetString.getInstance(keyDescription.getObjectAt(5)).octets,
            softwareEnforced = emptyMap(),
            teeEnforced = emptyMap()
        )
    }

    /**
     * For example, level 1 maps to Constants.SecurityLevel.TEE, while any value outside 0 to 2,
     * such as 5, maps to UNKNOWN.
     */
    fun getSecurityLevelString(level: Int): String {
        return when (level) {
            SECURITY_LEVEL_SOFTWARE -> Constants.SecurityLevel.SOFTWARE
            SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> Constants.SecurityLevel.TEE
            SECURITY_LEVEL_STRONG_BOX -> Constants.SecurityLevel.STRONGBOX
            else -> Constants.SecurityLevel.UNKNOWN
        }
    }

    /**
     * SDK_INT is an Int and the other values are Strings, hence the Map<String, Any> type.
     */
    fun createDeviceInfo(appVersion: String, appSignature: String): Map<String, Any> {
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "androidVersion" to Build.VERSION.SDK_INT,
            "securityPatchLevel" to getSecurityPatchLevel(),
            "appVersion" to appVersion,
            "appSignature" to appSignature,
            "buildFingerprint" to Build.FINGERPRINT,
            "buildId" to Build.ID
        )
    }

    private fun getSecurityPatchLevel(): String {
        return Build.VERSION.SECURITY_PATCH
    }

    fun exportAttestationDataAsJson(data: AttestationData): String {
        val json = JSONObject()
        
        json.put("attestationVersion", data.attestationVersion)
        json.put("attestationSecurityLevel", getSecurityLevelString(data.attestationSecurityLevel))
        json.put("keymasterVersion", data.keymasterVersion)
        json.put("keymasterSecurityLevel", getSecurityLevelString(data.keymasterSecurityLevel))
        json.put("attestationChallenge", data.attestationChallenge.toBase64())
        // A null uniqueId makes put remove the key, so the field is then absent from the output.
        json.put("uniqueId", data.uniqueId?.toBase64())
        
        // The argument 2 indents each nesting level by two spaces.
        return json.toString(2)
    }

    fun verifyChallenge(attestationData: AttestationData, expectedChallenge: ByteArray): Boolean {
        // Compares lengths and contents, so two distinct arrays with the same bytes count as
        // equal.
        return Arrays.equals(attestationData.attestationChallenge, expectedChallenge)
    }

    fun meetsMinimumSecurityLevel(
        attestationData: AttestationData,
        minimumLevel: Int = SECURITY_LEVEL_TRUSTED_ENVIRONMENT
    ): Boolean {
        // Relies on the numeric order software 0 < TEE 1 < StrongBox 2. With the default minimum,
        // TEE and StrongBox pass and software does not.
        return attestationData.attestationSecurityLevel >= minimumLevel
    }
}
