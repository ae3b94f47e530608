/*
 * Checks a signed photo package against a caller-supplied root certificate and reports success, a
 * trust score, a message and warnings. verifySignedPhoto runs a fixed sequence: parse the chain,
 * verify it up to the root, check validity dates, recompute the photo hash, verify the signature
 * over hash plus metadata with the leaf key, cross-check the signed metadata JSON against the
 * unsigned fields, then test timestamp freshness. A failing step returns at once with success
 * false and score 0.0, while a stale timestamp only adds a warning and lowers the score. File
 * verification is handed to CertificateManager, and batch verification runs verifySignedPhoto on
 * each photo independently.
 */
package net.selvalin.genyou.verification

import android.util.Log

import java.io.File
import java.security.cert.X509Certificate

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.abs

import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.PhotoSigner
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.fromBase64

import org.json.JSONObject

/**
 * Verifies signed photos.
 * Provides certificate verification, metadata validation, and hash checking.
 */
@Singleton
class VerificationManager @Inject constructor(
    private val certificateManager: CertificateManager
) {
    companion object {
        private const val TAG = "VerificationManager"
    }

    /**
     * Result of one verification; details is filled only on the success path, and warnings carries
     * non-fatal findings such as a stale timestamp.
     */
    data class VerificationResult(
        val success: Boolean,
        val trustScore: Double,
        val message: String,
        val warnings: List<String> = emptyList(),
        val details: Map<String, Any> = emptyMap()
    )

    /**
     * Verify a signed photo against the given root certificate
     */
    fun verifySignedPhoto(
        signedPhoto: PhotoSigner.SignedPhoto,
        rootCertificate: X509Certificate
    ): VerificationResult {
        /**
         * Shared by every return path below, so an early failure reports whatever warnings were
         * gathered before it, which is none at the steps that can fail.
         */
        val warnings = mutableListOf<String>()
        var trustScore = 1.0

        /**
         * Any exception thrown by parsing, decoding or the crypto helpers lands in the outer catch
         * and becomes a failed result carrying the exception message.
         */
        try {
            // 1. Parse and validate certificate chain
            val certChain = CryptoUtils.parseCertificateChain(signedPhoto.certificateChain)
            // This guard must stay ahead of certChain[0] below, which would otherwise throw on an
            // empty list.
            if (certChain.isEmpty()) {
                return VerificationResult(false, 0.0, "Certificate chain is empty", warnings)
            }

            // 2. Verify certificate chain
            val chainValid = CryptoUtils.verifyCertificateChain(certChain, rootCertificate)
            if (!chainValid) {
                return VerificationResult(false, 0.0, "Certificate chain verification failed", warnings)
            }

            Log.d(TAG, "Certificate chain verified")

            // 3. Check certificate validity periods
            try {
                // checkValidity throws if the current time is outside any certificate's validity
                // period, so one expired intermediate fails the whole photo.
                certChain.forEach { it.checkValidity() }
            } catch (e: Exception) {
                return VerificationResult(false, 0.0, "Certificate expired or not yet valid", warnings)
            }

            // 4. Verify photo hash
            val computedHash = CryptoUtils.sha256Hex(signedPhoto.photo)
            // Exact string equality, so the stored hash must use the same hex letter case that
            // sha256Hex produces.
            if (computedHash != signedPhoto.photoHash) {
                return VerificationResult(false, 0.0, "Photo hash mismatch", warnings)
            }

            Log.d(TAG, "Photo hash verified")

            // 5. Verify signature over hash(photo) + metadata
            val deviceCert = certChain[0] // Leaf certificate
            // Index 0 is taken as the leaf, so the chain must be ordered leaf first for the right
            // key to check the signature.
            val publicKey = deviceCert.publicKey
            // The UTF-8 bytes of the hex text are signed, not the raw digest; a 64-character hex
            // hash becomes 64 bytes. computedHash equals photoHash here because of the check
            // above.
            val photoHash = computedHash.toByteArray(Charsets.UTF_8)
            val metadataBytes = signedPhoto.metadata.toByteArray(Charsets.UTF_8)

            // The signed bytes are the UTF-8 hex hash followed by the UTF-8 metadata, as
            // PhotoSigner.combineDataForSigning builds them.
            val dataToVerify = photoHash + metadataBytes
            // The signature is carried as Base64 text and decoded to raw bytes before
            // verification.
            val signature = signedPhoto.signature.fromBase64()

            val signatureValid = CryptoUtils.verifySignature(dataToVerify, signature, publicKey)
            if (!signatureValid) {
                return VerificationResult(false, 0.0, "Signature verification failed", warnings)
            }

            Log.d(TAG, "Signature verified")

            // 6. Validate metadata structure
            val metadataValidation = validateMetadata(signedPhoto)
            // Hash, device ID and timestamp outside the metadata are not signed, so they must
            // match the signed metadata.
            if (!metadataValidation.first) {
                // The specific reason from validateMetadata becomes the failure message.
                return VerificationResult(false, 0.0, metadataValidation.second, warnings)
            }

            // 7. Check timestamp freshness
            val timestampCheck = checkTimestampFreshness(signedPhoto.timestamp)
            // This is the only 0.1 deduction, so a successful result scores 0.9 or 1.0.
            if (!timestampCheck.first) {
                warnings.add(timestampCheck.second)
                trustScore -= 0.1
            }

            // 8. Clamp trust score to [0, 1]
            trustScore = trustScore.coerceIn(0.0, 1.0)

            // Details echo the package fields and the leaf certificate's subject and issuer names
            // for display.
            return VerificationResult(
                success = true,
                trustScore = trustScore,
                message = "Photo verification successful",
                warnings = warnings,
                details = mapOf(
                    "deviceId" to signedPhoto.deviceId,
                    "timestamp" to signedPhoto.timestamp,
                    "photoHash" to signedPhoto.photoHash,
                    "algorithm" to signedPhoto.algorithm,
                    "certificateSubject" to CryptoUtils.getSubjectDN(deviceCert),
                    "certificateIssuer" to CryptoUtils.getIssuerDN(deviceCert)
                )
            )

        } catch (e: Exception) {
            Log.e(TAG, "Verification failed", e)
            // The exception message is appended, so it may read "null" when the exception has
            // none.
            return VerificationResult(false, 0.0, "Verification failed: ${e.message}", warnings)
        }
    }

    /**
     * Validate metadata structure and consistency
     */
    private fun validateMetadata(signedPhoto: PhotoSigner.SignedPhoto): Pair<Boolean, String> {
        // Checks run in a fixed order and the first problem found is returned; a JSON parse error
        // or a field of the wrong type, such as a non-numeric timestamp for getLong, falls to the
        // catch as "Invalid metadata format".
        return try {
            val metadata = JSONObject(signedPhoto.metadata)

            // Check required fields
            val requiredFields = listOf("photo_hash", "timestamp", "device_id", "sequence_number", "algorithm")
            // sequence_number and algorithm are only required to exist; their values are not
            // compared with anything.
            for (field in requiredFields) {
                if (!metadata.has(field)) {
                    return Pair(false, "Missing required field: $field")
                }
            }

            // Verify photo hash in metadata matches
            val metadataHash = metadata.getString("photo_hash")
            if (metadataHash != signedPhoto.photoHash) {
                return Pair(false, "Photo hash in metadata doesn't match")
            }

            // Verify device ID in metadata matches
            val metadataDeviceId = metadata.getString("device_id")
            if (metadataDeviceId != signedPhoto.deviceId) {
                return Pair(false, "Device ID in metadata doesn't match")
            }

            // Verify timestamp in metadata matches
            val metadataTimestamp = metadata.getLong("timestamp")
            if (metadataTimestamp != signedPhoto.timestamp) {
                return Pair(false, "Timestamp in metadata doesn't match")
            }

            Pair(true, "")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to validate metadata", e)
            Pair(false, "Invalid metadata format")
        }
    }

    /**
     * Check if timestamp is reasonably fresh (within 5 minutes)
     */
    private fun checkTimestampFreshness(timestamp: Long): Pair<Boolean, String> {
        val currentTime = System.currentTimeMillis()
        // abs treats a timestamp in the future the same as one in the past, so clock skew either
        // way can trigger the warning.
        val diff = abs(currentTime - timestamp)
        // Converts the seconds constant to milliseconds; with a tolerance of 300 s, a photo 301999
        // ms old gives diff 301999 > 300000 and the message reads "difference: 301s" because
        // integer division truncates.
        val toleranceMs = Constants.TIMESTAMP_TOLERANCE_SECONDS * 1000

        return if (diff > toleranceMs) {
            Pair(false, "Timestamp is stale (difference: ${diff / 1000}s)")
        } else {
            Pair(true, "")
        }
    }

    /**
     * Verify a SignedPhoto from a file (complete package)
     */
    fun verifySignedPhotoFile(
        spfFile: File,
        rootCertificate: X509Certificate
    ): VerificationResult {
        // Only success, trust score and message are copied from the import result; its warnings
        // and details are not carried over.
        return try {
            // Use CertificateManager to import and parse the file
            val importResult = certificateManager.importAndVerify(spfFile, rootCertificate)

            // importAndVerify returns a Kotlin Result, so an import failure arrives as a failure
            // value here rather than as a thrown exception.
            if (importResult.isFailure) {
                return VerificationResult(
                    false,
                    0.0,
                    "Failed to import file: ${importResult.exceptionOrNull()?.message}"
                )
            }

            // Cannot throw at this point because the failure case has already returned.
            val importVerification = importResult.getOrThrow()
            VerificationResult(
                success = importVerification.success,
                trustScore = importVerification.trustScore,
                message = importVerification.message
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify file", e)
            VerificationResult(false, 0.0, "File verification failed: ${e.message}")
        }
    }

    /**
     * Batch verify multiple photos
     */
    fun batchVerifyPhotos(
        signedPhotos: List<PhotoSigner.SignedPhoto>,
        rootCertificate: X509Certificate
    ): List<VerificationResult> {
        // Photos are verified one by one, so one failure does not stop the rest; results keep the
        // input order, and an empty list gives an empty list.
        return signedPhotos.map { verifySignedPhoto(it, rootCertificate) }
    }

}
