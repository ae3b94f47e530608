/*
 * Turns freshly captured photo bytes into signed photos that are kept in app storage, recorded in
 * a local database and, when possible, copied to the shared gallery. signPhoto reads enrollment
 * data from SecureStorage, asks PhotoSigner for a signature, and appends a JSON signature block
 * after the image bytes behind a fixed text marker. The same marker is searched for again when
 * reading the file back, so the local check and the export work on the bare image bytes. The
 * server check, the local check and the export all start from the database row written during
 * signing, so signPhoto must run before any of them.
 */
package net.selvalin.genyou.data.repository

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.PhotoSigner
import net.selvalin.genyou.data.api.ApiClient
import net.selvalin.genyou.data.api.models.PhotoVerificationRequest
import net.selvalin.genyou.data.api.models.PhotoVerificationResponse
import net.selvalin.genyou.data.local.PhotoDatabase
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.data.local.dao.SignedPhotoDao
import net.selvalin.genyou.data.local.entities.SignedPhotoEntity
import net.selvalin.genyou.utils.getSignedPhotosDir
import net.selvalin.genyou.utils.toBase64
import org.json.JSONArray
import org.json.JSONObject

/**
 * One shared instance per injection graph; the marker byte arrays and the DAO below are built once
 * and reused by every call.
 */
@Singleton
class PhotoRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiClient: ApiClient,
    private val photoSigner: PhotoSigner,
    private val certificateManager: CertificateManager,
    private val secureStorage: SecureStorage,
    private val database: PhotoDatabase
) {

    companion object {
        private const val TAG = "PhotoRepository"
        /**
         * Written into every saved file and searched for when reading one back, so changing it
         * stops older files from being split.
         */
        private const val SIGNATURE_BLOCK_MARKER = "---PHOTOAUTH-SIGNATURE-BLOCK-V1---"
    }

    private val photoDao: SignedPhotoDao = database.signedPhotoDao()

    /**
     * Used when searching without a trailing newline, so a block whose marker has no newline after
     * it is still found.
     */
    private val signatureMarkerBytes = SIGNATURE_BLOCK_MARKER.toByteArray(Charsets.UTF_8)
    private val signatureHeaderLineBytes = "$SIGNATURE_BLOCK_MARKER\n".toByteArray(Charsets.UTF_8)
    /**
     * Separates the image from the marker line; when reading, one is stripped on each side of the
     * marker.
     */
    private val newlineByte: Byte = '\n'.code.toByte()

    /**
     * Returns Error instead of throwing: missing enrollment data, a signer failure and any
     * exception thrown by a later step all become Error values.
     */
    suspend fun signPhoto(
        photoData: ByteArray,
        cameraSettings: PhotoSigner.CameraSettings,
        location: Location?
    ): PhotoSigningResult {

        return try {
            Log.d(TAG, "Signing photo")

            // Each lookup returns early with its own message, so nothing is signed or stored
            // unless all three values exist.
            val deviceId = secureStorage.getDeviceId() ?: return PhotoSigningResult.Error("Device not enrolled")
            val keyAlias = secureStorage.getKeyAlias() ?: return PhotoSigningResult.Error("Key alias not found")
            val certificateChain = secureStorage.getCertificateChain() ?: return PhotoSigningResult.Error("Certificate chain not found")
            // The same number goes into the signed metadata and the database row, so both record
            // the same sequence.
            val sequenceNumber = secureStorage.getNextSequenceNumber()

            // Create photo metadata
            val metadata = PhotoSigner.PhotoMetadata(
                timestamp = System.currentTimeMillis(),
                location = location,
                cameraSettings = cameraSettings,
                deviceId = deviceId,
                sequenceNumber = sequenceNumber
            )

            // Sign the photo
            val signingResult = photoSigner.signPhoto(photoData, metadata, keyAlias, certificateChain.map { it.encoded.toBase64() })
            // The signer reports failure through a Result; its exception, if any, is kept as the
            // Error's cause.
            if (signingResult.isFailure) {
                return PhotoSigningResult.Error("Failed to sign photo", signingResult.exceptionOrNull())
            }

            val signedPhoto = signingResult.getOrThrow()

            // Only these combined bytes reach disk and the gallery; signedPhoto.photo itself is
            // left unchanged.
            val imageBytes = buildSignedImageBytes(signedPhoto)

            // Save to internal storage
            val photoFile = savePhotoToStorage(imageBytes, signedPhoto.photoHash, signedPhoto.timestamp)

            // Create database entity
            val photoEntity = SignedPhotoEntity(
                photoPath = photoFile.absolutePath,
                photoHash = signedPhoto.photoHash,
                signature = signedPhoto.signature,
                metadata = signedPhoto.metadata,
                timestamp = signedPhoto.timestamp,
                deviceId = signedPhoto.deviceId,
                sequenceNumber = sequenceNumber,
                latitude = location?.latitude,
                longitude = location?.longitude
            )

            // Save to local database
            photoDao.insertPhoto(photoEntity)

            Log.d(TAG, "Photo signed and saved successfully")

            // The id read from the entity instance that was just inserted is the one callers later
            // pass to the verify, export and delete methods.
            PhotoSigningResult.Success(signedPhoto, photoEntity.id)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to sign photo", e)
            PhotoSigningResult.Error("Failed to sign photo: ${e.message}", e)
        }
    }

    /**
     * The file name comes from the photo hash, so signing bytes with a hash already on disk
     * overwrites that file.
     */
    private fun savePhotoToStorage(photoBytes: ByteArray, photoHash: String, timestamp: Long): File {
        // Get signed photos directory
        val photosDir = getSignedPhotosDir(context)

        // Create file
        val photoFile = File(photosDir, "$photoHash.jpg")

        // Write photo
        FileOutputStream(photoFile).use { fos ->
            fos.write(photoBytes)
        }

        // A zero or negative timestamp leaves the file's modification time as the write time.
        if (timestamp > 0) {
            photoFile.setLastModified(timestamp)
        }

        Log.d(TAG, "Photo saved to: ${photoFile.absolutePath}")

        // Also save to gallery; failures are only logged
        runCatching {
            addPhotoToGallery(photoBytes, photoHash, timestamp)
        }.onFailure { throwable ->
            Log.w(TAG, "Failed to add photo to gallery", throwable)
        }

        return photoFile
    }

    /**
     * Below Android Q the copy needs WRITE_EXTERNAL_STORAGE and is skipped without it; from Q the
     * entry goes to Pictures/GenYou under MediaStore's scoped storage.
     */
    private fun addPhotoToGallery(photoBytes: ByteArray, photoHash: String, timestamp: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val hasWritePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasWritePermission) {
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE not granted; skipping gallery export")
                return
            }
        }

        val resolver = context.contentResolver
        // MediaStore date columns take seconds while DATE_TAKEN takes milliseconds, e.g.
        // 1700000000123 ms becomes 1700000000 s for DATE_ADDED and DATE_MODIFIED.
        val effectiveTimestamp = if (timestamp > 0) timestamp else System.currentTimeMillis()
        val timestampSeconds = effectiveTimestamp / 1000
        // take(12) returns the whole hash when it is shorter than 12 characters.
        val displayName = "GenYou_${photoHash.take(12)}.jpg"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.DATE_ADDED, timestampSeconds)
            put(MediaStore.MediaColumns.DATE_MODIFIED, timestampSeconds)
            put(MediaStore.Images.Media.DATE_TAKEN, effectiveTimestamp)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/GenYou")
                // The pending flag keeps the entry hidden from other apps until the bytes are
                // written and it is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val uri = resolver.insert(collection, values)
        // A null Uri means no record was created, so there is nothing to write or clean up.
        if (uri == null) {
            Log.w(TAG, "Unable to insert MediaStore record for gallery export")
            return
        }

        try {
            // A null stream is turned into an exception so the catch below removes the empty
            // record.
            resolver.openOutputStream(uri)?.use { stream ->
                stream.write(photoBytes)
                stream.flush()
            } ?: throw IllegalStateException("MediaStore output stream is null")

            // Publishing is only needed on Q and later, where the record was inserted as pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                resolver.update(uri, publishValues, null, null)
            }

            Log.d(TAG, "Photo added to gallery: $uri")
        } catch (throwable: Exception) {
            Log.e(TAG, "Failed to write photo to gallery", throwable)
            // Removes the half-written record so no broken entry stays in the gallery.
            resolver.delete(uri, null, null)
        }
    }

    /**
     * Layout is image bytes, one newline, the marker line ending in a newline, then the UTF-8 JSON
     * payload; for a 1000-byte photo and a 500-byte payload that is 1000 + 1 + 35 + 500 = 1536
     * bytes, since the marker line is 35 bytes.
     */
    private fun buildSignedImageBytes(signedPhoto: PhotoSigner.SignedPhoto): ByteArray {
        val signaturePayload = createSignaturePayload(signedPhoto)
        val payloadBytes = signaturePayload.toByteArray(Charsets.UTF_8)
        // The initial capacity equals the final size, so the buffer does not need to grow while
        // writing.
        val output = ByteArrayOutputStream(signedPhoto.photo.size + 1 + signatureHeaderLineBytes.size + payloadBytes.size)

        output.write(signedPhoto.photo)
        output.write(newlineByte.toInt())
        output.write(signatureHeaderLineBytes)
        output.write(payloadBytes)

        return output.toByteArray()
    }

    /**
     * The metadata string is parsed into a nested JSON object, so text that is not a JSON object
     * throws here; signPhoto's catch turns that into an Error.
     */
    private fun createSignaturePayload(signedPhoto: PhotoSigner.SignedPhoto): String {
        val metadataJson = JSONObject(signedPhoto.metadata)

        val payload = JSONObject().apply {
            put("version", 1)
            put("photo_hash", signedPhoto.photoHash)
            put("metadata", metadataJson)
            put("signature", signedPhoto.signature)
            put("signature_algorithm", signedPhoto.algorithm)
            // With an empty chain, firstOrNull and lastOrNull give null, and org.json's put with a
            // null value removes the key, so both certificate fields are left out.
            put("device_certificate", signedPhoto.certificateChain.firstOrNull())
            put("root_certificate", signedPhoto.certificateChain.lastOrNull())
            put("certificate_chain", JSONArray(signedPhoto.certificateChain))
            put("attestation_chain", JSONArray(signedPhoto.certificateChain))
            put("attestation", JSONObject().apply {
                // Instant.toString gives an ISO-8601 UTC string, so the time is readable without
                // knowing the device's time zone.
                put("issued_at", Instant.ofEpochMilli(signedPhoto.timestamp).toString())
                put("issuer", "GenYou Device Attestation")
            })
        }

        return payload.toString()
    }

    /**
     * Returns the bytes before the marker and the parsed JSON after it; a file with no marker
     * comes back whole with a null JSON.
     */
    private fun extractSignedPhotoBytes(photoFile: File): Pair<ByteArray, JSONObject?> {
        val fileBytes = photoFile.readBytes()
        // Only the first match counts, and everything after it is treated as the signature block.
        val markerIndex = indexOfSubArray(fileBytes, signatureMarkerBytes)
        if (markerIndex == -1) {
            return fileBytes to null
        }

        // Remove optional newline that precedes the marker when present.
        val photoEndIndex = if (markerIndex > 0 && fileBytes[markerIndex - 1] == newlineByte) {
            markerIndex - 1
        } else {
            markerIndex
        }

        val photoBytes = fileBytes.copyOfRange(0, photoEndIndex)

        var signatureStartIndex = markerIndex + signatureMarkerBytes.size
        // The bound check keeps a file that ends right at the marker from being indexed past its
        // end.
        if (signatureStartIndex < fileBytes.size && fileBytes[signatureStartIndex] == newlineByte) {
            signatureStartIndex += 1
        }

        val signatureBytes = fileBytes.copyOfRange(signatureStartIndex, fileBytes.size)
        // An empty or unparsable block gives null instead of an exception, so callers still get
        // the image bytes.
        val signatureJson = signatureBytes.takeIf { it.isNotEmpty() }?.let {
            runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull()
        }

        return photoBytes to signatureJson
    }

    /**
     * Plain scan that tries every start position; for source [1,2,3,2,3] and sub [2,3] it returns
     * 1, the first match, and it returns -1 for an empty sub or one longer than the source.
     */
    private fun indexOfSubArray(source: ByteArray, sub: ByteArray): Int {
        if (sub.isEmpty() || sub.size > source.size) return -1

        var i = 0
        val max = source.size - sub.size
        while (i <= max) {
            var matches = true
            for (j in sub.indices) {
                if (source[i + j] != sub[j]) {
                    matches = false
                    break
                }
            }
            if (matches) return i
            i++
        }
        return -1
    }

    /**
     * Sends the stored hash, metadata and signature with this device's id, and saves the server's
     * verdict and trust score on the row only when a body comes back.
     */
    suspend fun verifyPhotoWithServer(photoId: String): Result<PhotoVerificationResponse> {
        return try {
            val photoEntity = photoDao.getPhotoById(photoId) ?: return Result.failure(Exception("Photo not found"))
            val deviceId = secureStorage.getDeviceId() ?: return Result.failure(Exception("Device not enrolled"))

            val verificationRequest = PhotoVerificationRequest(
                photoHash = photoEntity.photoHash,
                metadata = photoEntity.metadata,
                signature = photoEntity.signature,
                deviceId = deviceId
            )

            val response = apiClient.authApi.verifyPhoto(verificationRequest)

            // A successful status with no body counts as a failure, reported with the HTTP code.
            if (response.isSuccessful && response.body() != null) {
                val verificationResponse = response.body()!!

                // Update local verification status
                photoDao.updateVerificationStatus(
                    id = photoId,
                    verified = verificationResponse.success,
                    trustScore = verificationResponse.trustScore,
                    updatedAt = System.currentTimeMillis()
                )

                Log.d(TAG, "Photo verification: ${verificationResponse.success}, trust score: ${verificationResponse.trustScore}")
                Result.success(verificationResponse)
            } else {
                Result.failure(Exception("Verification request failed: ${response.code()}"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify photo with server", e)
            Result.failure(e)
        }
    }

    /**
     * Checks the stored signature against the image bytes taken back out of the saved file, using
     * the key alias from SecureStorage; it marks the row verified with trust score 1.0 only on
     * success, and a failed check leaves the stored status as it was.
     */
    suspend fun verifyPhotoLocally(photoId: String): Result<Boolean> {
        return try {
            val photoEntity = photoDao.getPhotoById(photoId) ?: return Result.failure(Exception("Photo not found"))

            // Load photo and signature
            val photoFile = File(photoEntity.photoPath)
            if (!photoFile.exists()) {
                return Result.failure(Exception("Photo file not found"))
            }

            // Destructuring takes only the image bytes; the parsed signature block is not used
            // here.
            val (photoBytes) = extractSignedPhotoBytes(photoFile)

            val signedPhoto = PhotoSigner.SignedPhoto(
                photo = photoBytes,
                photoHash = photoEntity.photoHash,
                signature = photoEntity.signature,
                timestamp = photoEntity.timestamp,
                deviceId = photoEntity.deviceId,
                metadata = photoEntity.metadata,
                certificateChain = emptyList()
            )

            // Get signing key alias
            val keyAlias = secureStorage.getKeyAlias() ?: return Result.failure(Exception("Key alias not found"))

            // Verify signature
            val isValid = photoSigner.verifySignedPhoto(signedPhoto, keyAlias)

            if (isValid) {
                photoDao.updateVerificationStatus(
                    id = photoId,
                    verified = true,
                    trustScore = 1.0,
                    updatedAt = System.currentTimeMillis()
                )
            }

            Log.d(TAG, "Local photo verification: $isValid")
            Result.success(isValid)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to verify photo locally", e)
            Result.failure(e)
        }
    }

    /**
     * The signed photo is rebuilt from the database row and the certificate chain now held in
     * SecureStorage, not from the block stored in the file; the Result comes straight from
     * CertificateManager.
     */
    suspend fun exportSignedPhoto(photoId: String, outputFile: File): Result<File> {
        return try {
            val photoEntity = photoDao.getPhotoById(photoId) ?: return Result.failure(Exception("Photo not found"))

            // Load photo and metadata
            val photoFile = File(photoEntity.photoPath)
            if (!photoFile.exists()) {
                return Result.failure(Exception("Photo file not found"))
            }

            // Uses the bare image bytes, so the appended signature block is not included in what
            // is handed to the export.
            val photoBytes = extractSignedPhotoBytes(photoFile).first

            val certificateChain = secureStorage.getCertificateChain() ?: return Result.failure(Exception("Certificate chain not found"))

            val signedPhoto = PhotoSigner.SignedPhoto(
                photo = photoBytes,
                photoHash = photoEntity.photoHash,
                signature = photoEntity.signature,
                timestamp = photoEntity.timestamp,
                deviceId = photoEntity.deviceId,
                metadata = photoEntity.metadata,
                certificateChain = certificateChain.map { it.encoded.toBase64() }
            )

            // Export using certificate manager
            certificateManager.exportSignedPhoto(signedPhoto, outputFile)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to export signed photo", e)
            Result.failure(e)
        }
    }

    fun getAllPhotos() = photoDao.getAllPhotos()

    suspend fun getPhotoById(id: String) = photoDao.getPhotoById(id)

    /**
     * An unknown id still returns success, so deleting twice is harmless; the file is removed
     * before the row.
     */
    suspend fun deletePhoto(photoId: String): Result<Unit> {
        return try {
            // Get photo entity
            val photoEntity = photoDao.getPhotoById(photoId)
            if (photoEntity != null) {
                // Delete file
                val photoFile = File(photoEntity.photoPath)
                if (photoFile.exists()) {
                    photoFile.delete()
                }

                // Delete from database
                photoDao.deletePhotoById(photoId)

                Log.d(TAG, "Photo deleted: $photoId")
            }

            Result.success(Unit)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete photo", e)
            Result.failure(e)
        }
    }

    suspend fun getPhotoCount(): Int {
        return photoDao.getPhotoCount()
    }

    suspend fun getVerifiedPhotoCount(): Int {
        return photoDao.getVerifiedPhotoCount()
    }

    /**
     * Success carries the database id so callers can go on to verify, export or delete the photo;
     * Error keeps an optional cause for logging.
     */
    sealed class PhotoSigningResult {
        data class Success(val signedPhoto: PhotoSigner.SignedPhoto, val photoId: String) : PhotoSigningResult()
        data class Error(val message: String, val exception: Throwable? = null) : PhotoSigningResult()
    }
}
