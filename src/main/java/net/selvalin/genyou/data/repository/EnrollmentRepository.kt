/*
 * Enrolls this device with a server and keeps the outcome in SecureStorage. enrollDevice runs the
 * sequence: it fetches a hex challenge, has KeyManager make a key whose attestation is bound to
 * that challenge, posts the public key, attestation chain and device details, stores the returned
 * certificate data, then fetches a root certificate. The challenge has to come first because its
 * bytes feed key generation and its string is echoed in the request. Network helpers return Result
 * values, which enrollDevice turns into an EnrollmentResult. The other public methods read or wipe
 * what enrollDevice stored, so their answers depend on an earlier successful run.
 */
package net.selvalin.genyou.data.repository

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.cert.CertificateException
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import net.selvalin.genyou.BuildConfig
import net.selvalin.genyou.crypto.AttestationManager
import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.KeyManager
import net.selvalin.genyou.data.api.ApiClient
import net.selvalin.genyou.data.api.models.ChallengeResponse
import net.selvalin.genyou.data.api.models.DeviceInfo
import net.selvalin.genyou.data.api.models.EnrollmentRequest
import net.selvalin.genyou.data.api.models.EnrollmentResponse
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.generateDeviceId
import net.selvalin.genyou.utils.parseIso8601ToTimestamp
import net.selvalin.genyou.utils.sha256
import net.selvalin.genyou.utils.toHex
import net.selvalin.genyou.utils.toHexByteArray
import org.json.JSONObject

/**
 * Repository for device enrollment operations
 */
@Singleton
class EnrollmentRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiClient: ApiClient,
    private val keyManager: KeyManager,
    private val attestationManager: AttestationManager,
    private val certificateManager: CertificateManager,
    private val secureStorage: SecureStorage
) {
    companion object {
        private const val TAG = "EnrollmentRepository"
    }

    /**
     * Check if device is enrolled
     */
    fun isEnrolled(): Boolean {
        return secureStorage.isEnrolled()
    }

    /**
     * Get certificate expiry date
     */
    fun getCertificateExpiry(): Date? {
        val expiryTimestamp = secureStorage.getCertificateExpiry()
        // The stored value is in epoch milliseconds; zero or a negative value means no expiry was
        // recorded, so the method returns null rather than a 1970 date.
        return if (expiryTimestamp > 0) Date(expiryTimestamp) else null
    }

    /**
     * Full enrollment procedure
     *
     * Steps:
     * 1. Request challenge from server
     * 2. Generate device key with attestation
     * 3. Create device info
     * 4. Submit public key + attestation chain to server
     * 5. Store certificate and enrollment data
     * 6. Download root certificate
     *
     * @return Result with enrollment data or error
     */
    suspend fun enrollDevice(): EnrollmentResult {
        // Any exception thrown below, including a CertificateException from storeEnrollmentData or
        // a failed cast in createDeviceInfo, becomes an Error result, so callers never get a throw
        // from this method.
        try {
            Log.d(TAG, "Starting device enrollment")

            // Step 1: Request challenge
            val challengeResult = requestChallenge()
            if (challengeResult.isFailure) {
                return EnrollmentResult.Error("Failed to request challenge", challengeResult.exceptionOrNull())
            }
            val challengeResponse = challengeResult.getOrThrow()
            Log.d(TAG, "Challenge received: ${challengeResponse.challenge}")

            // Get stored device ID or generate a new one
            val deviceId = secureStorage.getDeviceId() ?: generateDeviceId().also {
                secureStorage.storeDeviceId(it)
            }

            // Step 2: Generate key with attestation
            val challengeBytes = challengeResponse.challenge.toHexByteArray()
            // The hex challenge is decoded to bytes for attestation, while the original hex string
            // goes into the request; the return inside getOrElse exits enrollDevice with the
            // key-generation error.
            val keyGenResult = keyManager.generateDeviceKey(challengeBytes).getOrElse {
                return EnrollmentResult.Error("Failed to generate key", it)
            }
            Log.d(TAG, "Key generated with security level: ${keyGenResult.securityLevel}")

            // Step 3: Create device info
            val deviceInfo = createDeviceInfo()

            // Step 4: Submit enrollment
            val enrollmentRequest = EnrollmentRequest(
                deviceId = deviceId,
                publicKey = keyGenResult.publicKey,
                attestationChain = keyGenResult.attestationChain,
                challenge = challengeResponse.challenge,
                deviceInfo = deviceInfo
            )

            // On failure the key made in step 2 is deleted so the keystore does not keep a key the
            // server rejected.
            val enrollmentResult = submitEnrollment(enrollmentRequest)
            if (enrollmentResult.isFailure) {
                // Clean up generated key on failure
                keyManager.deleteKey(keyGenResult.keyAlias)
                return EnrollmentResult.Error("Failed to submit enrollment", enrollmentResult.exceptionOrNull())
            }
            val enrollmentResponse = enrollmentResult.getOrThrow()

            // Step 5: Store certificate and data
            val expiresAtIso = enrollmentResponse.notAfter ?: enrollmentResponse.expiresAt
            val expiresAtTimestamp = if (expiresAtIso != null) {
                expiresAtIso.parseIso8601ToTimestamp()
            } else {
                // When the server sends neither field, the stored expiry is the time of this call.
                System.currentTimeMillis() // Fallback
            }

            storeEnrollmentData(
                deviceId = deviceId,
                keyAlias = keyGenResult.keyAlias,
                certificate = enrollmentResponse.certificate,
                certificateChain = enrollmentResponse.certificateChain,
                expiresAt = expiresAtTimestamp,
                securityLevel = keyGenResult.securityLevel
            )

            // Step 6: Download root certificate
            downloadRootCertificate()

            // downloadRootCertificate handles its own errors, so this point is reached even when
            // no root certificate was saved.
            Log.d(TAG, "Device enrolled successfully")
            // expiresAt here is the same timestamp that was written to storage.
            return EnrollmentResult.Success(deviceId, expiresAtTimestamp)

        } catch (e: Exception) {
            Log.e(TAG, "Enrollment failed", e)
            return EnrollmentResult.Error("Enrollment failed: ${e.message}", e)
        }
    }

    /**
     * Request challenge from server
     */
    suspend fun requestChallenge(): Result<ChallengeResponse> {
        return try {
            val response = apiClient.authApi.requestChallenge()
            // The body is checked for null before the !! below, so an empty 2xx response becomes a
            // failure that carries the HTTP code.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Failed to request challenge: ${response.code()}"))
            }
        } catch (e: Exception) {
            // Transport and parsing exceptions become failures instead of propagating, so
            // enrollDevice sees them through isFailure.
            Log.e(TAG, "Failed to request challenge", e)
            Result.failure(e)
        }
    }

    /**
     * Submit enrollment to server
     */
    private suspend fun submitEnrollment(
        request: EnrollmentRequest,
        allowRetryOnSkew: Boolean = true
    ): Result<EnrollmentResponse> {
        return try {
            val response = apiClient.authApi.enrollDevice(request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = response.errorBody()?.string()
                // Prefers the JSON "detail" field, then "message", then the raw body; a body that
                // is not JSON falls back to the raw text through runCatching. For example,
                // {"message":"bad chain"} yields "bad chain", and a missing body yields the
                // generic text.
                val errorMessage = errorBody?.let {
                    runCatching {
                        val json = JSONObject(it)
                        json.optString("detail", json.optString("message", it))
                    }.getOrDefault(it)
                } ?: "Enrollment request failed"

                // A 400 response whose message contains "not yet valid", in any letter case, is
                // treated as clock skew between device and server.
                val isNotYetValidError = response.code() == 400 && errorMessage.contains("not yet valid", ignoreCase = true)

                // The retry passes allowRetryOnSkew = false, so there are at most two attempts and
                // one extra 2-second wait.
                return if (allowRetryOnSkew && isNotYetValidError) {
                    Log.w(TAG, "Attestation not yet valid, retrying after short delay")
                    delay(2_000)
                    // The identical request, including the same challenge, is sent again.
                    submitEnrollment(request, allowRetryOnSkew = false)
                } else {
                    Result.failure(Exception("Enrollment request failed: ${response.code()} - $errorMessage"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to submit enrollment", e)
            Result.failure(e)
        }
    }

    /**
     * Store enrollment data in secure storage
     */
    @Throws(CertificateException::class)
    private fun storeEnrollmentData(
        deviceId: String,
        keyAlias: String,
        certificate: String,
        certificateChain: List<String>,
        expiresAt: Long,
        securityLevel: String
    ) {
        // Parse and store certificate
        val cert = CryptoUtils.parseCertificateFromBase64(certificate)
        // The leaf certificate is decoded from Base64 and stored before the chain is parsed, and
        // both happen before the plain fields below are written.
        secureStorage.storeCertificate(cert)

        // Parse and store certificate chain
        val chain = CryptoUtils.parseCertificateChain(certificateChain)
        secureStorage.storeCertificateChain(chain)

        // Store other enrollment data
        secureStorage.storeDeviceId(deviceId)
        secureStorage.storeKeyAlias(keyAlias)
        // The enrollment date is the device's clock at storage time, not a value from the server.
        secureStorage.storeEnrollmentDate(System.currentTimeMillis())
        secureStorage.storeCertificateExpiry(expiresAt)
        secureStorage.storeSecurityLevel(securityLevel)

        // Reset sequence number for new enrollment
        secureStorage.resetSequenceNumber()

        // Sequence numbering starts again for each new enrollment because of the reset just above.
        Log.d(TAG, "Enrollment data stored")
    }

    /**
     * Download and install root certificate from server
     */
    private suspend fun downloadRootCertificate() {
        // Failures here are only logged, and enrollment is still reported as successful.
        try {
            val response = apiClient.authApi.getRootCertificate()
            if (response.isSuccessful && response.body() != null) {
                val rootCertResponse = response.body()!!
                certificateManager.downloadRootCertificate(rootCertResponse.certificate)
                Log.d(TAG, "Root certificate downloaded and saved")
            } else {
                Log.w(TAG, "Failed to download root certificate: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download root certificate", e)
            // Non-fatal error, continue enrollment
        }
    }

    /**
     * Create device info for enrollment
     */
    private fun createDeviceInfo(): DeviceInfo {
        val appSignature = getAppSignature()
        // Required keys are cast with as, so a missing or wrongly typed value throws and
        // enrollDevice catches it; buildFingerprint and buildId use as? and become null instead.
        val infoMap = attestationManager.createDeviceInfo(
            appVersion = BuildConfig.VERSION_NAME,
            appSignature = appSignature
        )

        // appSignature comes from the local value, not from the map.
        return DeviceInfo(
            manufacturer = infoMap["manufacturer"] as String,
            model = infoMap["model"] as String,
            androidVersion = infoMap["androidVersion"] as Int,
            securityPatchLevel = infoMap["securityPatchLevel"] as String,
            appVersion = infoMap["appVersion"] as String,
            appSignature = appSignature,
            buildFingerprint = infoMap["buildFingerprint"] as? String,
            buildId = infoMap["buildId"] as? String
        )
    }

    /**
     * Get app signature (SHA-256 of signing certificate)
     */
    private fun getAppSignature(): String {
        return try {
            // API 28 (P) and newer use GET_SIGNING_CERTIFICATES; older versions use the deprecated
            // GET_SIGNATURES flag with the matching field below.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With multiple signers apkContentsSigners is used, otherwise
                // signingCertificateHistory; a null signingInfo gives an empty array, and only the
                // first entry is hashed below.
                packageInfo.signingInfo?.let { info ->
                    if (info.hasMultipleSigners()) {
                        info.apkContentsSigners
                    } else {
                        info.signingCertificateHistory
                    }
                } ?: arrayOf()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            } ?: arrayOf()

            // An empty or missing signature array returns the fallback string of 64 zero
            // characters.
            if (signatures.isEmpty()) {
                Log.w(TAG, "No signatures found, using fallback")
                return "0".repeat(64)
            }

            // The first signature's bytes are hashed with SHA-256, giving 32 bytes, or 64 hex
            // characters, the same length as the fallback.
            val signatureBytes = signatures[0].toByteArray()
            val hash = signatureBytes.sha256()
            hash.toHex()

        } catch (e: Exception) {
            // Any failure, such as the package lookup throwing, returns the same fallback instead
            // of aborting enrollment.
            Log.e(TAG, "Failed to get app signature", e)
            "0".repeat(64) // Fallback
        }
    }

    /**
     * Clear enrollment (unenroll device)
     */
    fun clearEnrollment() {
        // Delete device key
        secureStorage.getKeyAlias()?.let { alias ->
            keyManager.deleteKey(alias)
        }

        // Clear secure storage
        secureStorage.clearEnrollment()

        // The key is deleted before storage is cleared because its alias is read from that
        // storage, and after the wipe it could no longer be found.
        Log.d(TAG, "Enrollment cleared")
    }

    /**
     * Check if certificate needs renewal
     */
    fun needsCertificateRenewal(): Boolean {
        // With no stored certificate the answer is false, so a device that is not enrolled never
        // reports that it needs renewal.
        val certificate = secureStorage.getCertificate() ?: return false
        return certificateManager.needsRenewal(certificate)
    }

    /**
     * Get enrollment info
     */
    fun getEnrollmentInfo(): Map<String, String?> {
        return secureStorage.getEnrollmentData()
    }

    /**
     * Enrollment result sealed class
     */
    sealed class EnrollmentResult {
        /**
         * expiresAt is in epoch milliseconds, the same value stored as the certificate expiry.
         */
        data class Success(
            val deviceId: String,
            val expiresAt: Long
        ) : EnrollmentResult()

        /**
         * exception is null when the failed Result held no throwable.
         */
        data class Error(
            val message: String,
            val exception: Throwable? = null
        ) : EnrollmentResult()
    }
}
