/*
 * Signs photo bytes together with a canonical JSON description of how they were taken, and checks
 * such signed packages later. signPhoto hashes the photo, builds a metadata map that embeds that
 * hash, serializes it through CryptoUtils.createCanonicalJson, joins hash text and JSON as UTF-8
 * bytes, and signs them with a private key that KeyManager looks up by alias. verifySignedPhoto
 * rebuilds the same byte sequence from the stored photo and the stored metadata string and checks
 * it with that alias's public key. Both paths share combineDataForSigning and
 * Constants.SIGNATURE_ALGORITHM, so changing either makes existing signatures fail to verify.
 */
package net.selvalin.genyou.crypto

import android.location.Location
import android.util.Base64
import android.util.Log
import java.security.PrivateKey
import java.security.Signature
import javax.inject.Inject
import javax.inject.Singleton
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.toBase64

/**
 * The class keeps no mutable state of its own, only the injected KeyManager, so one shared
 * instance can serve every caller.
 */
@Singleton
class PhotoSigner @Inject constructor(
    private val keyManager: KeyManager
) {
    companion object {
        private const val TAG = "PhotoSigner"
    }

    data class CameraSettings(
        val iso: Int? = null,
        val exposureTime: Long? = null,
        val focalLength: Float? = null,
        val aperture: Float? = null,
        val flash: Boolean = false,
        val imageWidth: Int,
        val imageHeight: Int
    )

    /**
     * timestamp, deviceId and sequenceNumber all go into the signed JSON; only timestamp and
     * deviceId are also copied onto SignedPhoto.
     */
    data class PhotoMetadata(
        val timestamp: Long,
        val location: Location?,
        val cameraSettings: CameraSettings,
        val deviceId: String,
        val sequenceNumber: Long
    )

    /**
     * metadata holds the exact string that was signed, and verification reuses it byte for byte,
     * so re-serializing or reformatting it breaks verification. The separate timestamp, deviceId
     * and certificateChain fields are not checked by verifySignedPhoto.
     */
    data class SignedPhoto(
        val photo: ByteArray,
        val photoHash: String,
        val signature: String,
        val metadata: String, // Canonical JSON
        val certificateChain: List<String>,
        val algorithm: String = Constants.SIGNATURE_ALGORITHM,
        val timestamp: Long,
        val deviceId: String
    ) {
        // Compares the photo bytes by content rather than by array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SignedPhoto

            if (!photo.contentEquals(other.photo)) return false
            if (photoHash != other.photoHash) return false
            if (signature != other.signature) return false
            if (metadata != other.metadata) return false
            if (certificateChain != other.certificateChain) return false
            if (algorithm != other.algorithm) return false
            if (timestamp != other.timestamp) return false
            if (deviceId != other.deviceId) return false

            return true
        }

        override fun hashCode(): Int {
            // contentHashCode keeps hashCode consistent with the content-based equals, so equal
            // packages land in the same hash bucket.
            var result = photo.contentHashCode()
            result = result * 31 + photoHash.hashCode()
            result = result * 31 + signature.hashCode()
            result = result * 31 + metadata.hashCode()
            result = result * 31 + certificateChain.hashCode()
            result = result * 31 + algorithm.hashCode()
            result = result * 31 + timestamp.hashCode()
            result = result * 31 + deviceId.hashCode()
            return result
        }
    }

    fun signPhoto(
        photoData: ByteArray,
        metadata: PhotoMetadata,
        keyAlias: String,
        certificateChain: List<String>
    ): Result<SignedPhoto> {
        // A missing key returns a failure directly, while any exception from hashing, serializing
        // or signing is caught and wrapped as Result.failure.
        return try {
            Log.d(TAG, "Signing photo with key: $keyAlias")

            // Step 1: Hash photo bytes
            val photoHash = CryptoUtils.sha256Hex(photoData)

            // Step 2: Create metadata JSON with photo hash
            val metadataMap = createMetadataMap(photoHash, metadata)
            // The photo hash sits inside this JSON and is also prepended to it before signing, so
            // the signed bytes contain it twice.
            val metadataJson = CryptoUtils.createCanonicalJson(metadataMap)

            Log.d(TAG, "Metadata JSON: $metadataJson")

            // Step 3: Combine photo hash + metadata JSON for signing
            val dataToSign = combineDataForSigning(photoHash, metadataJson)

            // Step 4: Sign combined data
            val privateKey = keyManager.getPrivateKey(keyAlias)
                ?: return Result.failure(IllegalStateException("Private key not found for alias: $keyAlias"))

            // The signature covers the hash text plus the JSON, not the raw photo, so it binds the
            // photo only through its hash.
            val signature = signData(dataToSign, privateKey)

            // Step 5: Create signed photo package
            val signedPhoto = SignedPhoto(
                photo = photoData,
                photoHash = photoHash,
                signature = signature.toBase64(),
                metadata = metadataJson,
                certificateChain = certificateChain,
                timestamp = metadata.timestamp,
                deviceId = metadata.deviceId
            )

            Log.d(TAG, "Photo signed successfully")
            Log.d(TAG, "Photo hash: $photoHash")
            Log.d(TAG, "Signature: ${signature.toBase64().take(32)}...")

            Result.success(signedPhoto)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to sign photo", e)
            Result.failure(e)
        }
    }

    /**
     * The location key is present only when a Location was supplied, while camera_settings always
     * holds all seven keys, with null values for any camera fields that were not set.
     */
    private fun createMetadataMap(photoHash: String, metadata: PhotoMetadata): MutableMap<String, Any?> {
        val map: MutableMap<String, Any?> = mutableMapOf(
            "photo_hash" to photoHash,
            "timestamp" to metadata.timestamp,
            "device_id" to metadata.deviceId,
            "sequence_number" to metadata.sequenceNumber,
            "algorithm" to Constants.SIGNATURE_ALGORITHM
        )

        // Location data
        metadata.location?.let { location ->
            map["location"] = mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "altitude" to location.altitude,
                "accuracy" to location.accuracy,
                "provider" to location.provider
            )
        }

        // Camera settings
        val cameraSettings = metadata.cameraSettings
        map["camera_settings"] = mapOf(
            "iso" to cameraSettings.iso,
            "exposure_time" to cameraSettings.exposureTime,
            "focal_length" to cameraSettings.focalLength,
            "aperture" to cameraSettings.aperture,
            "flash" to cameraSettings.flash,
            "image_width" to cameraSettings.imageWidth,
            "image_height" to cameraSettings.imageHeight
        )

        return map
    }

    /**
     * The two parts are joined with no separator. For example, a 64-character hex hash followed by
     * 200 bytes of JSON gives 264 bytes to sign.
     */
    private fun combineDataForSigning(photoHashHex: String, metadataJson: String): ByteArray {
        val photoHashBytes = photoHashHex.toByteArray(Charsets.UTF_8)
        val metadataBytes = metadataJson.toByteArray(Charsets.UTF_8)
        return photoHashBytes + metadataBytes
    }

    /**
     * A fresh Signature object is created on each call, because Signature instances are stateful
     * and must not be shared between threads in this singleton.
     */
    private fun signData(data: ByteArray, privateKey: PrivateKey): ByteArray {
        val signature = Signature.getInstance(Constants.SIGNATURE_ALGORITHM)
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }

    /**
     * Returns false for an unknown alias, a photo whose hash differs, a signature that does not
     * match, or any exception such as malformed Base64. It never throws.
     */
    fun verifySignedPhoto(signedPhoto: SignedPhoto, keyAlias: String): Boolean {
        return try {
            // Get public key for the alias
            val publicKey = keyManager.getPublicKey(keyAlias) ?: return false

            // Recreate photo hash
            val photoHash = CryptoUtils.sha256Hex(signedPhoto.photo)

            // Verify photo hash matches
            if (photoHash != signedPhoto.photoHash) {
                // This early check only gives a distinct log reason, since a changed hash would
                // also change the signed bytes rebuilt below.
                Log.e(TAG, "Photo hash mismatch")
                return false
            }

            // Recreate signed data
            val dataToVerify = combineDataForSigning(photoHash, signedPhoto.metadata)

            // Verify signature
            val signature = Signature.getInstance(Constants.SIGNATURE_ALGORITHM)
            signature.initVerify(publicKey)
            signature.update(dataToVerify)

            // If the signature string cannot be decoded, the exception is caught below and the
            // method returns false.
            val isValid = signature.verify(fromBase64(signedPhoto.signature))

            if (isValid) {
                Log.d(TAG, "Signature verification successful")
            } else {
                Log.e(TAG, "Signature verification failed")
            }

            isValid

        } catch (e: Exception) {
            Log.e(TAG, "Error verifying signed photo", e)
            false
        }
    }

    private fun fromBase64(encoded: String): ByteArray {
        return Base64.decode(encoded, Base64.NO_WRAP)
    }
}
