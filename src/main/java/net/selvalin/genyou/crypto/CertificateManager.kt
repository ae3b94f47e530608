/*
 * Loads, stores and checks the X.509 root certificate used to trust device certificate chains, and
 * writes signed photos to a JSON file format and reads them back for verification. The root is
 * taken from the file in internal storage when that file exists, otherwise from the bundled raw
 * resource `root_ca`, and saveRootCertificate and downloadRootCertificate replace that stored
 * file. exportSignedPhoto and importAndVerify share createSignedPhotoJson, so the metadata summary
 * written on export is rebuilt the same way on import and compared. Parse, I/O and lookup errors
 * come back as Result.failure, while a chain or signature that does not check out comes back as a
 * successful Result holding a VerificationResult with success = false.
 */
package net.selvalin.genyou.crypto

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.inject.Inject
import javax.inject.Singleton
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.daysUntilExpiry
import net.selvalin.genyou.utils.fromBase64
import net.selvalin.genyou.utils.getRootCertificateFile
import net.selvalin.genyou.utils.isExpiredOrExpiringSoon
import net.selvalin.genyou.utils.toBase64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages X.509 certificates for photo signing and verification.
 * Handles root certificate loading, validation, and expiry checking.
 */
@Singleton
class CertificateManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    companion object {
        private const val TAG = "CertificateManager"
    }
    
    /**
     * Load the root certificate from internal storage, falling back to the
     * certificate bundled in the app resources.
     */
    fun loadRootCertificate(): Result<X509Certificate> {
        return try {
            // First try to load from internal storage
            val rootCertFile = getRootCertificateFile(context)
            // If the stored file exists but cannot be parsed, getOrThrow throws and the whole call
            // fails; the bundled resource is tried only when no stored file exists.
            val certificate = if (rootCertFile.exists()) {
                loadCertificateFromFile(rootCertFile).getOrThrow()
            } else {
                // Try to load from resources (built-in certificate)
                loadRootCertificateFromResources().getOrThrow()
            }
            
            Log.d(TAG, "Root certificate loaded successfully")
            Log.d(TAG, "Subject: ${certificate.subjectX500Principal.name}")
            Log.d(TAG, "Valid until: ${certificate.notAfter}")
            
            Result.success(certificate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load root certificate", e)
            Result.failure(e)
        }
    }
    
    /**
     * Load the built-in root certificate from app resources.
     */
    private fun loadRootCertificateFromResources(): Result<X509Certificate> {
        return try {
            // getIdentifier returns 0 when no raw resource with this name exists in the package,
            // so 0 is turned into a failure before openRawResource is tried.
            val resourceId = context.resources.getIdentifier("root_ca", "raw", context.packageName)
            if (resourceId == 0) {
                return Result.failure(
                    IllegalStateException("Root CA certificate not found in resources")
                )
            }
            
            val inputStream = context.resources.openRawResource(resourceId)
            val certFactory = CertificateFactory.getInstance("X.509")
            // The cast narrows the generic Certificate returned by the X.509 factory; any parse
            // error lands in the catch below and becomes a failure.
            val certificate = certFactory.generateCertificate(inputStream) as X509Certificate
            inputStream.close()
            
            Result.success(certificate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load root certificate from resources", e)
            Result.failure(e)
        }
    }
    
    /**
     * Load a certificate from a file.
     */
    private fun loadCertificateFromFile(file: File): Result<X509Certificate> {
        return try {
            // use closes the stream whether or not parsing succeeds, and CertificateFactory
            // accepts either DER or PEM content from the file.
            val certificate = file.inputStream().use { fis ->
                val certFactory = CertificateFactory.getInstance("X.509")
                certFactory.generateCertificate(fis) as X509Certificate
            }
            Result.success(certificate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load certificate from file", e)
            Result.failure(e)
        }
    }
    
    /**
     * Save the root certificate to internal storage.
     */
    fun saveRootCertificate(certificate: X509Certificate): Result<Unit> {
        return try {
            val rootCertFile = getRootCertificateFile(context)
            // Overwrites any existing stored root with the DER bytes from certificate.encoded;
            // after this, loadRootCertificate returns this certificate instead of the bundled one.
            rootCertFile.outputStream().use { fos ->
                fos.write(certificate.encoded)
            }
            Log.d(TAG, "Root certificate saved to storage")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save root certificate", e)
            Result.failure(e)
        }
    }
    
    /**
     * Parse a root certificate from its Base64 form and save it to internal storage.
     */
    suspend fun downloadRootCertificate(certificateBase64: String): Result<X509Certificate> {
        return try {
            // Works only on the Base64 text passed in, with no network access here; if parsing
            // succeeds but saving fails, the whole call still returns a failure.
            val certificate = CryptoUtils.parseCertificateFromBase64(certificateBase64)
            saveRootCertificate(certificate).getOrThrow()
            Result.success(certificate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download root certificate", e)
            Result.failure(e)
        }
    }
    
    /**
     * Check if a certificate needs renewal (expired or expiring within 7 days).
     */
    fun needsRenewal(certificate: X509Certificate): Boolean {
        // Delegates to the shared expiry helper with the threshold from Constants, so changing
        // that constant changes when renewal is reported.
        return isExpiredOrExpiringSoon(certificate, Constants.CERTIFICATE_RENEWAL_DAYS_BEFORE)
    }
    
    /**
     * Get the number of days until a certificate expires.
     */
    fun getDaysUntilExpiry(certificate: X509Certificate): Long {
        return certificate.daysUntilExpiry()
    }
    
    /**
     * Verify a certificate chain against the root certificate.
     */
    fun verifyCertificateChain(
        chain: List<X509Certificate>,
        rootCertificate: X509Certificate
    ): Result<Boolean> {
        return try {
            // A false verdict from CryptoUtils comes back as Result.success(false); only an
            // exception becomes a failure.
            val isValid = CryptoUtils.verifyCertificateChain(chain, rootCertificate)
            Result.success(isValid)
        } catch (e: Exception) {
            Log.e(TAG, "Certificate chain verification failed", e)
            Result.failure(e)
        }
    }
    
    /**
     * Export a signed photo to a JSON file.
     */
    fun exportSignedPhoto(
        signedPhoto: PhotoSigner.SignedPhoto,
        outputFile: File
    ): Result<File> {
        return try {
            // Building the JSON can throw, for example when the signed metadata has no
            // sequence_number, and that surfaces as a failure before any file is written.
            val json = createSignedPhotoJson(signedPhoto)
            // Opening the output stream truncates any existing file, and Kotlin's toByteArray
            // writes the JSON text as UTF-8.
            outputFile.outputStream().use { fos ->
                fos.write(json.toString().toByteArray())
            }
            Log.d(TAG, "Signed photo exported to: ${outputFile.absolutePath}")
            Result.success(outputFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to export signed photo", e)
            Result.failure(e)
        }
    }
    
    /**
     * Create JSON representation of a signed photo.
     */
    private fun createSignedPhotoJson(signedPhoto: PhotoSigner.SignedPhoto): JSONObject {
        // signedPhoto.metadata must be a JSON object string; the summary below reads location and
        // sequence_number from it.
        val metadataObj = JSONObject(signedPhoto.metadata)
        
        // Renames the location keys for the summary, for example {"latitude":1.5,"longitude":2.0}
        // becomes {"lat":1.5,"lon":2.0}; the location key is left out entirely when absent.
        val location = if (metadataObj.has("location")) {
            val loc = metadataObj.getJSONObject("location")
            JSONObject().apply {
                put("lat", loc.getDouble("latitude"))
                put("lon", loc.getDouble("longitude"))
            }
        } else {
            null
        }
        
        return JSONObject().apply {
            put("version", 1)
            put("photo", signedPhoto.photo.toBase64())
            put("metadata", JSONObject().apply {
                put("timestamp", signedPhoto.timestamp)
                put("hash", signedPhoto.photoHash)
                put("device_id", signedPhoto.deviceId)
                // getLong throws when sequence_number is missing, so every exported or imported
                // file needs it in the signed metadata.
                put("sequence", metadataObj.getLong("sequence_number"))
                if (location != null) {
                    put("location", location)
                }
            })
            put("signature", signedPhoto.signature)
            // The signed metadata is kept as the exact string that was signed, because
            // verification hashes these characters, not a re-serialized object.
            put("signed_metadata", signedPhoto.metadata)
            put("certificates", JSONArray().apply {
                signedPhoto.certificateChain.forEach { put(it) }
            })
            put("algorithm", signedPhoto.algorithm)
        }
    }
    
    /**
     * Import a signed photo from a JSON file and verify it against the given root certificate, or
     * the saved one.
     */
    fun importAndVerify(file: File, rootCertificate: X509Certificate? = null): Result<VerificationResult> {
        return try {
            // readText decodes the file as UTF-8; malformed JSON or a missing required key throws
            // and comes back as a failure, not as a failed VerificationResult.
            val jsonObj = JSONObject(file.readText())
            
            // Make sure the required fields are present
            val photo = jsonObj.getString("photo").fromBase64()
            val signature = jsonObj.getString("signature")
            jsonObj.getString("algorithm")
            val metadata = jsonObj.getJSONObject("metadata")
            val signedMetadata = jsonObj.getString("signed_metadata")
            val certificatesArray = jsonObj.getJSONArray("certificates")
            
            // Parse certificates
            val certificates = mutableListOf<String>()
            for (i in 0 until certificatesArray.length()) {
                certificates.add(certificatesArray.getString(i))
            }
            
            // Verify the certificate chain
            val certChain = CryptoUtils.parseCertificateChain(certificates)
            // With no root passed in, falls back to loadRootCertificate, so the stored root wins
            // over the bundled resource here as well.
            val rootCert = rootCertificate ?: loadRootCertificate().getOrThrow()
            val chainValid = CryptoUtils.verifyCertificateChain(certChain, rootCert)
            
            if (!chainValid) {
                return Result.success(
                    VerificationResult(
                        success = false,
                        message = "Certificate chain verification failed"
                    )
                )
            }
            
            // The device key must have signed the photo hash and the signed metadata, and the
            // metadata summary must be the one that they give
            val photoHash = CryptoUtils.sha256Hex(photo)
            // Timestamp and device ID are taken from the signed string, not from the unsigned
            // summary, so the rebuilt summary depends only on signed data and the photo bytes.
            val signedFields = JSONObject(signedMetadata)
            val signedPhoto = PhotoSigner.SignedPhoto(
                photo = photo,
                photoHash = photoHash,
                signature = signature,
                metadata = signedMetadata,
                certificateChain = certificates,
                timestamp = signedFields.getLong("timestamp"),
                deviceId = signedFields.getString("device_id")
            )
            // The signed payload is the hex photo hash directly followed by the signed metadata
            // text, encoded as UTF-8, and element 0 of the chain supplies the public key; an empty
            // chain makes this index throw, which ends in the catch as a failure.
            val signatureValid = CryptoUtils.verifySignature(
                (photoHash + signedMetadata).toByteArray(Charsets.UTF_8),
                signature.fromBase64(),
                certChain[0].publicKey
            )
            // The summary is rebuilt with createSignedPhotoJson and compared as serialized text,
            // so changed values, or a different key order or number formatting in the file's
            // metadata object, all count as a signature failure.
            if (!signatureValid || createSignedPhotoJson(signedPhoto).getJSONObject("metadata").toString() != metadata.toString()) {
                return Result.success(
                    VerificationResult(
                        success = false,
                        message = "Signature verification failed"
                    )
                )
            }
            
            Result.success(
                VerificationResult(
                    success = true,
                    message = "Verification successful"
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import and verify signed photo", e)
            Result.failure(e)
        }
    }
    
    /**
     * Get certificate information as human-readable key/value pairs.
     */
    fun getCertificateInfo(certificate: X509Certificate): Map<String, String> {
        // The serial is shown in hexadecimal, so a serial of 255 appears as "ff"; every value is a
        // string so the map can be listed directly.
        return mapOf(
            "Subject" to certificate.subjectX500Principal.name,
            "Issuer" to certificate.issuerX500Principal.name,
            "Serial" to certificate.serialNumber.toString(16),
            "Valid From" to certificate.notBefore.toString(),
            "Valid Until" to certificate.notAfter.toString(),
            "Days Until Expiry" to certificate.daysUntilExpiry().toString(),
            "Signature Algorithm" to certificate.sigAlgName,
            "Public Key Algorithm" to certificate.publicKey.algorithm
        )
    }
    
    /**
     * Data class for signed photo file format.
     */
    data class SignedPhotoFile(
        val version: Int = 1,
        val photo: String,
        val metadata: Metadata,
        val signature: String,
        val signedMetadata: String,
        val certificates: List<String>,
        val algorithm: String
    ) {
        /**
         * Mirrors the summary object that createSignedPhotoJson writes under metadata: timestamp,
         * hash, device_id, sequence and an optional location.
         */
        data class Metadata(
            val timestamp: Long,
            val hash: String,
            val deviceId: String,
            val sequence: Long,
            val location: Location?
        )
        
        /**
         * Matches the shortened lat and lon keys of the exported location, not the latitude and
         * longitude keys of the signed metadata.
         */
        data class Location(
            val lat: Double,
            val lon: Double
        )
    }
    
    /**
     * Data class for verification results.
     */
    data class VerificationResult(
        val success: Boolean,
        val message: String,
        val trustScore: Double = if (success) 1.0 else 0.0
    )
}
