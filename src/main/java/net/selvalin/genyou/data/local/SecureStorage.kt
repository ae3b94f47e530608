/*
 * Keeps device enrollment state in Android encrypted shared preferences, whose names are encrypted
 * with AES-256-SIV and values with AES-256-GCM under a master key. Certificates are stored as
 * Base64 of their DER bytes, a chain as comma-joined entries. Readers parse them back with
 * CryptoUtils and return null if the value is absent or any step throws. A sequence number lives
 * in an AtomicLong seeded from storage when the object is built and written back on each
 * increment. isEnrolled and clearEnrollment work on the same set of keys, and generic accessors
 * share the same file.
 */
package net.selvalin.genyou.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import dagger.hilt.android.qualifiers.ApplicationContext

import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.toBase64

/**
 * Secure storage wrapper for encrypted preferences
 * Stores enrollment data, certificates, and sequence numbers
 */
@Singleton
class SecureStorage @Inject constructor(
    @ApplicationContext private val context: Context
) {

    companion object {
        private const val TAG = "SecureStorage"
        private const val PREFS_NAME = "encrypted_prefs"

        // Keys
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_KEY_ALIAS = "key_alias"
        private const val KEY_DEVICE_CERT = "device_certificate"
        private const val KEY_CERT_CHAIN = "certificate_chain"
        private const val KEY_ENROLLMENT_DATE = "enrollment_date"
        private const val KEY_CERT_EXPIRY = "certificate_expiry"
        private const val KEY_SECURITY_LEVEL = "security_level"
        private const val KEY_SEQUENCE_NUMBER = "sequence_number"
    }

    /**
     * The master key is kept in the Android Keystore. Building it can throw, and then constructing
     * this class fails.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Property initialisers run in order, so this must stay above sequenceCounter, whose seed
     * value is read from these preferences.
     */
    private val encryptedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    // In-memory sequence counter, seeded from the stored value
    private val sequenceCounter = AtomicLong(getSequenceNumber())

    // ==================== Certificate Storage ====================

    /**
     * Store device certificate (Base64 encoded)
     */
    fun storeCertificate(cert: X509Certificate) {
        try {
            // Base64 turns the DER encoding into text, because the value is stored as a string
            // preference.
            val certBase64 = cert.encoded.toBase64()
            encryptedPrefs.edit()
                .putString(KEY_DEVICE_CERT, certBase64)
                .apply()
            Log.d(TAG, "Device certificate stored")
        } catch (e: Exception) {
            // Failures are only logged; the method returns normally whether or not the certificate
            // was saved.
            Log.e(TAG, "Failed to store certificate", e)
        }
    }

    /**
     * Retrieve device certificate
     */
    fun getCertificate(): X509Certificate? {
        return try {
            // A missing key returns null at once, without reaching the parser.
            val certBase64 = encryptedPrefs.getString(KEY_DEVICE_CERT, null)
                ?: return null
            CryptoUtils.parseCertificateFromBase64(certBase64)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get certificate", e)
            null
        }
    }

    /**
     * Store certificate chain (Base64 encoded, comma-separated)
     */
    fun storeCertificateChain(chain: List<X509Certificate>) {
        try {
            // Commas can separate entries because Base64 output never contains one. An empty list
            // is stored as an empty string.
            val chainBase64 = chain.map { it.encoded.toBase64() }.joinToString(",")
            encryptedPrefs.edit()
                .putString(KEY_CERT_CHAIN, chainBase64)
                .apply()
            Log.d(TAG, "Certificate chain stored (${chain.size} certificates)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to store certificate chain", e)
        }
    }

    /**
     * Retrieve certificate chain
     */
    fun getCertificateChain(): List<X509Certificate>? {
        return try {
            val chainBase64 = encryptedPrefs.getString(KEY_CERT_CHAIN, null)
                ?: return null
            // Splitting on commas undoes the join, and the certificates keep the order they were
            // stored in.
            CryptoUtils.parseCertificateChain(chainBase64.split(","))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get certificate chain", e)
            null
        }
    }

    // ==================== Device Info ====================

    /**
     * Store device ID
     */
    fun storeDeviceId(id: String) {
        encryptedPrefs.edit().putString(KEY_DEVICE_ID, id).apply()
        Log.d(TAG, "Device ID stored: $id")
    }

    /**
     * Get device ID
     */
    fun getDeviceId(): String? {
        return encryptedPrefs.getString(KEY_DEVICE_ID, null)
    }

    /**
     * Store key alias
     */
    fun storeKeyAlias(alias: String) {
        encryptedPrefs.edit().putString(KEY_KEY_ALIAS, alias).apply()
        Log.d(TAG, "Key alias stored")
    }

    /**
     * Get key alias
     */
    fun getKeyAlias(): String? {
        return encryptedPrefs.getString(KEY_KEY_ALIAS, null)
    }

    // ==================== Enrollment Data ====================

    /**
     * Store enrollment date (timestamp)
     */
    fun storeEnrollmentDate(timestamp: Long) {
        encryptedPrefs.edit().putLong(KEY_ENROLLMENT_DATE, timestamp).apply()
    }

    /**
     * Get enrollment date
     */
    fun getEnrollmentDate(): Long {
        // Returns 0 when no date has been stored.
        return encryptedPrefs.getLong(KEY_ENROLLMENT_DATE, 0L)
    }

    /**
     * Store certificate expiry (timestamp)
     */
    fun storeCertificateExpiry(timestamp: Long) {
        encryptedPrefs.edit().putLong(KEY_CERT_EXPIRY, timestamp).apply()
    }

    /**
     * Get certificate expiry
     */
    fun getCertificateExpiry(): Long {
        // Returns 0 when no expiry has been stored.
        return encryptedPrefs.getLong(KEY_CERT_EXPIRY, 0L)
    }

    /**
     * Store security level
     */
    fun storeSecurityLevel(level: String) {
        encryptedPrefs.edit().putString(KEY_SECURITY_LEVEL, level).apply()
    }

    /**
     * Get security level
     */
    fun getSecurityLevel(): String? {
        return encryptedPrefs.getString(KEY_SECURITY_LEVEL, null)
    }

    // ==================== Sequence Number ====================

    /**
     * Get next sequence number (auto-increment)
     */
    @Synchronized
    fun getNextSequenceNumber(): Long {
        // The value comes from the in-memory counter, not from storage. For example, if 41 was
        // stored at startup, the first call returns and stores 42. @Synchronized keeps each
        // increment paired with its write, so concurrent callers store their numbers in the order
        // they received them.
        val next = sequenceCounter.incrementAndGet()
        encryptedPrefs.edit().putLong(KEY_SEQUENCE_NUMBER, next).apply()
        return next
    }

    /**
     * Get current sequence number
     */
    private fun getSequenceNumber(): Long {
        // Used only to seed the counter at construction and by getEnrollmentData.
        return encryptedPrefs.getLong(KEY_SEQUENCE_NUMBER, 0L)
    }

    /**
     * Reset sequence counter
     */
    fun resetSequenceNumber() {
        // Both the in-memory and stored values go to 0, so the next getNextSequenceNumber call
        // returns 1.
        sequenceCounter.set(0)
        encryptedPrefs.edit().putLong(KEY_SEQUENCE_NUMBER, 0L).apply()
    }

    // ==================== Enrollment Status ====================

    /**
     * Check if device is enrolled
     */
    fun isEnrolled(): Boolean {
        val deviceId = getDeviceId()
        val keyAlias = getKeyAlias()
        val cert = getCertificate()
        // Empty strings count as missing. A stored certificate that fails to parse also makes this
        // false, because getCertificate returns null for it.
        return !deviceId.isNullOrEmpty() && !keyAlias.isNullOrEmpty() && cert != null
    }

    /**
     * Clear all enrollment data
     */
    fun clearEnrollment() {
        // Removes the seven enrollment keys in one edit. Values written through the generic
        // setters under other names stay.
        encryptedPrefs.edit()
            .remove(KEY_DEVICE_ID)
            .remove(KEY_KEY_ALIAS)
            .remove(KEY_DEVICE_CERT)
            .remove(KEY_CERT_CHAIN)
            .remove(KEY_ENROLLMENT_DATE)
            .remove(KEY_CERT_EXPIRY)
            .remove(KEY_SECURITY_LEVEL)
            .apply()
        // Resetting through this method also zeroes the in-memory counter; removing the stored key
        // alone would leave the counter at its old value.
        resetSequenceNumber()
        Log.d(TAG, "Enrollment data cleared")
    }

    /**
     * Get all enrollment metadata
     */
    fun getEnrollmentData(): Map<String, String?> {
        // Long fields become strings, so an unset date appears as "0". deviceId, keyAlias and
        // securityLevel can be null.
        return mapOf(
            "deviceId" to getDeviceId(),
            "keyAlias" to getKeyAlias(),
            "enrollmentDate" to getEnrollmentDate().toString(),
            "certificateExpiry" to getCertificateExpiry().toString(),
            "securityLevel" to getSecurityLevel(),
            "sequenceNumber" to getSequenceNumber().toString()
        )
    }

    // ==================== Generic Storage ====================

    /**
     * Store string value
     */
    fun putString(key: String, value: String) {
        // The generic accessors use the same file as the enrollment fields. A caller key equal to
        // one of the constants above, such as "device_id", reads or overwrites that field.
        encryptedPrefs.edit().putString(key, value).apply()
    }

    /**
     * Get string value
     */
    fun getString(key: String, defaultValue: String? = null): String? {
        return encryptedPrefs.getString(key, defaultValue)
    }

    /**
     * Store boolean value
     */
    fun putBoolean(key: String, value: Boolean) {
        encryptedPrefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Get boolean value
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return encryptedPrefs.getBoolean(key, defaultValue)
    }

    /**
     * Store long value
     */
    fun putLong(key: String, value: Long) {
        encryptedPrefs.edit().putLong(key, value).apply()
    }

    /**
     * Get long value
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long {
        // defaultValue is returned only when the key has never been stored.
        return encryptedPrefs.getLong(key, defaultValue)
    }
}
