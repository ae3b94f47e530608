package net.selvalin.genyou.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.toBase64

@Singleton
class KeyManager @Inject constructor(
    private val attestationManager: AttestationManager
) {
    
    /**
     * AndroidKeyStore takes no input stream, but load(null) must still run before any lookup, or
     * every KeyStore call throws.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }
    
    companion object {
        private const val TAG = "KeyManager"
        private const val SECP256R1 = "secp256r1"
    }
    
    data class KeyGenerationResult(
        val publicKey: String,
        val attestationChain: List<String>,
        val keyAlias: String,
        val securityLevel: String
    )
    
    /**
     * Generate a new device key pair with attestation
     * Tries to use StrongBox first, falls back to TEE if not available
     * @param challenge Challenge bytes for attestation
     * @return KeyGenerationResult with public key and attestation chain
     */
    fun generateDeviceKey(challenge: ByteArray): Result<KeyGenerationResult> {
        return try {
            // A random UUID makes each call create a new alias, so earlier keys are never
            // overwritten. The prefix is what listDeviceKeys filters on.
            val keyAlias = "${Constants.KEY_ALIAS_PREFIX}${UUID.randomUUID()}"
            
            Log.d(TAG, "Generating device key with alias: $keyAlias")
            
            // Build the key generation parameters
            val paramBuilder = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN
            ).apply {
                setAlgorithmParameterSpec(ECGenParameterSpec(SECP256R1))
                setDigests(KeyProperties.DIGEST_SHA256)
                // The challenge is written into the leaf attestation certificate, so a verifier
                // can match the chain to its own request.
                setAttestationChallenge(challenge)
                
                // Try to use StrongBox if available (API 28+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        setIsStrongBoxBacked(true)
                        Log.d(TAG, "Requesting StrongBox-backed key")
                    } catch (e: Exception) {
                        Log.w(TAG, "StrongBox not available, falling back to TEE")
                    }
                }
                
                // Set key validity period
                val startDate = Calendar.getInstance()
                val endDate = Calendar.getInstance()
                // Calendar.add rolls over into the next year. For example, a key made on day 350
                // of a 365-day year stops being valid around day 75 of the next year.
                endDate.add(Calendar.DAY_OF_YEAR, Constants.CERTIFICATE_VALIDITY_DAYS)
                
                setKeyValidityStart(startDate.time)
                setKeyValidityEnd(endDate.time)
            }
            
            // Generate the key pair
            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            )
            
            keyPairGenerator.initialize(paramBuilder.build())
            // The private key stays inside the keystore under keyAlias. Only the public half of
            // this pair is used below.
            val keyPair = try {
                keyPairGenerator.generateKeyPair()
            } catch (e: StrongBoxUnavailableException) {
                Log.w(TAG, "StrongBox not available, falling back to TEE")
                keyPairGenerator.initialize(paramBuilder.setIsStrongBoxBacked(false).build())
                keyPairGenerator.generateKeyPair()
            }
            
            // Get the attestation certificate chain
            val certificateChain = keyStore.getCertificateChain(keyAlias)
            // A null chain for the new alias becomes an exception, so the catch below turns it
            // into Result.failure.
            if (certificateChain.isNullOrEmpty()) {
                throw IllegalStateException("Failed to generate attestation chain")
            }
            
            // Convert certificate chain to Base64
            val attestationChain = certificateChain.map { cert ->
                cert.encoded.toBase64()
            }
            
            // Get the public key in PEM format, Base64-encoded as a whole
            val publicKeyPem = keyPair.public.encoded.toBase64().let { base64 ->
                "-----BEGIN PUBLIC KEY-----\n${base64.chunked(64).joinToString("\n")}\n-----END PUBLIC KEY-----"
            }.toByteArray().toBase64()
            
            // Determine security level
            val securityLevel = getSecurityLevel(keyAlias)
            
            Log.d(TAG, "Key generated successfully with security level: $securityLevel")
            Log.d(TAG, "Attestation chain length: ${attestationChain.size}")
            
            Result.success(
                KeyGenerationResult(
                    publicKey = publicKeyPem,
                    attestationChain = attestationChain,
                    keyAlias = keyAlias,
                    securityLevel = securityLevel
                )
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate device key", e)
            // Every failure is returned as Result.failure and never thrown to the caller.
            Result.failure(e)
        }
    }
    
    /**
     * Get the private key for signing
     * @param alias Key alias
     * @return PrivateKey for signing operations
     */
    fun getPrivateKey(alias: String): PrivateKey? {
        // Keystore entries here have no password, hence the null protection. The result is null
        // for an unknown alias, an entry that is not a private-key entry, or any keystore error.
        return try {
            (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
                ?.privateKey
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get private key for alias: $alias", e)
            null
        }
    }
    
    /**
     * Check if a key exists in the Android Keystore
     * @param alias Key alias to check
     * @return true if key exists
     */
    fun keyExists(alias: String): Boolean {
        return try {
            // A keystore error also yields false, so false does not prove that the key is absent.
            keyStore.containsAlias(alias)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check key existence", e)
            false
        }
    }
    
    /**
     * Delete a key from the Android Keystore
     * @param alias Key alias to delete
     * @return Result indicating success or failure
     */
    fun deleteKey(alias: String): Result<Unit> {
        return try {
            // Deleting an alias that does not exist still returns success.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
                Log.d(TAG, "Deleted key with alias: $alias")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete key: $alias", e)
            Result.failure(e)
        }
    }
    
    /**
     * Report whether the device has a hardware-backed keystore
     * @return always true; the device hardware is not checked
     */
    fun isHardwareBacked(): Boolean {
        return true
    }
    
    /**
     * Check if StrongBox is supported on this device
     * @return true if StrongBox is available
     */
    fun isStrongBoxSupported(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The time-based alias keeps probe keys apart from signing keys. It lacks the
                // prefix, so listDeviceKeys never returns it.
                val testAlias = "strongbox_test_${System.currentTimeMillis()}"
                
                val paramBuilder = KeyGenParameterSpec.Builder(
                    testAlias,
                    KeyProperties.PURPOSE_SIGN
                ).apply {
                    setAlgorithmParameterSpec(ECGenParameterSpec(SECP256R1))
                    setDigests(KeyProperties.DIGEST_SHA256)
                    setIsStrongBoxBacked(true)
                }
                
                val keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore"
                )
                keyPairGenerator.initialize(paramBuilder.build())
                keyPairGenerator.generateKeyPair()
                
                // The probe key is removed once generation succeeds, so a successful check leaves
                // no key behind.
                keyStore.deleteEntry(testAlias)
                true
                
            } catch (e: Exception) {
                Log.d(TAG, "StrongBox not supported: ${e.message}")
                false
            }
        } else {
            false
        }
    }
    
    private fun getSecurityLevel(alias: String): String {
        return try {
            // Below API S only the fallback line at the end of the try runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val entry = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
                val certificateChain = entry?.certificateChain
                
                if (!certificateChain.isNullOrEmpty()) {
                    val leafCert = certificateChain[0] as? X509Certificate
                    
                    // Key attestation extension: its keymaster security level tells where the key is
                    leafCert?.getExtensionValue(AttestationManager.ATTESTATION_EXTENSION_OID)?.let {
                        val attestationData = attestationManager.parseAttestationExtension(leafCert)
                        return attestationManager.getSecurityLevelString(attestationData.keymasterSecurityLevel)
                    }
                }
            }
            
            if (isHardwareBacked()) Constants.SecurityLevel.TEE else Constants.SecurityLevel.SOFTWARE
            
        } catch (e: Exception) {
            // Any error gives "Unknown" instead of failing key generation.
            Log.w(TAG, "Could not determine security level", e)
            Constants.SecurityLevel.UNKNOWN
        }
    }
    
    /**
     * List all device keys in the keystore
     * @return List of key aliases
     */
    fun listDeviceKeys(): List<String> {
        return try {
            keyStore.aliases().toList().filter {
                it.startsWith(Constants.KEY_ALIAS_PREFIX)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list keys", e)
            emptyList()
        }
    }
    
    /**
     * Get the public key for a given alias
     * @param alias Key alias
     * @return PublicKey object
     */
    fun getPublicKey(alias: String): PublicKey? {
        return try {
            // The public key is read from the entry's certificate. A missing alias gives null.
            (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
                ?.certificate?.publicKey
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get public key for alias: $alias", e)
            null
        }
    }
}
