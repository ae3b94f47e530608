/*
 * Holds the compile-time settings shared across the app: the server and API paths, preference and
 * database names, crypto algorithm names, certificate timing, network timeouts, background work
 * names, storage names, request codes, security level labels, endpoints and validation windows.
 * Endpoint paths embed BASE_API_PATH, which in turn embeds API_VERSION, so changing the version
 * changes every endpoint at compile time. ROOT_INDICATORS is a plain val, not const, because a
 * List cannot be a compile-time constant. CryptoUtils reads SIGNATURE_ALGORITHM and KEY_ALGORITHM
 * from here.
 */
package net.selvalin.genyou.utils

object Constants {
    // Server Configuration
    const val SERVER_URL = "https://api.photo-service.example"

    // API Configuration
    const val API_VERSION = "v1"
    /**
     * This resolves to "/api/v1". A const string template built only from other const vals is
     * still a compile-time constant.
     */
    const val BASE_API_PATH = "/api/$API_VERSION"

    // Photo Configuration
    const val MAX_PHOTO_SIZE_MB = 10
    const val PHOTO_QUALITY = 95

    // Shared Preferences Keys
    const val PREFS_NAME = "encrypted_prefs"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_KEY_ALIAS = "key_alias"
    const val KEY_CERTIFICATE = "device_certificate"
    const val KEY_CERTIFICATE_CHAIN = "certificate_chain"
    const val KEY_CERTIFICATE_EXPIRY = "certificate_expiry"
    const val KEY_ENROLLMENT_DATE = "enrollment_date"
    const val KEY_SECURITY_LEVEL = "security_level"
    const val KEY_SEQUENCE_NUMBER = "sequence_number"

    // Database
    const val DATABASE_NAME = "photoauth_database"
    const val DATABASE_VERSION = 1

    // Cryptography
    const val KEY_ALIAS_PREFIX = "photo_signing_key_"
    /**
     * This holds the same value as SIGNATURE_ALGORITHM. CryptoUtils.verifySignature reads only
     * SIGNATURE_ALGORITHM, so changing ALGORITHM alone does not change verification.
     */
    const val ALGORITHM = "SHA256withECDSA"
    /**
     * CryptoUtils.parsePublicKeyFromBase64 passes this to KeyFactory.getInstance, so keys decoded
     * there must be EC keys.
     */
    const val KEY_ALGORITHM = "EC"
    const val CURVE = "secp256r1"
    const val DIGEST_ALGORITHM = "SHA-256"
    const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    // Certificate Configuration
    const val CERTIFICATE_VALIDITY_DAYS = 90
    /**
     * Seven days before the end of a 90-day validity period falls on day 83.
     */
    const val CERTIFICATE_RENEWAL_DAYS_BEFORE = 7
    const val ROOT_CA_FILENAME = "root_ca.crt"

    // Network Configuration
    const val CONNECT_TIMEOUT_SECONDS = 30L
    const val READ_TIMEOUT_SECONDS = 30L
    const val WRITE_TIMEOUT_SECONDS = 30L

    // Background Work
    const val CERTIFICATE_RENEWAL_WORK = "certificate_renewal_work"
    const val CERTIFICATE_CHECK_WORK = "certificate_check_work"

    // Photo Storage
    const val SIGNED_PHOTOS_DIR = "signed_photos"
    const val SIGNED_PHOTO_EXTENSION = ".spf"

    // Request Codes
    const val REQUEST_CAMERA_PERMISSION = 1001
    const val REQUEST_LOCATION_PERMISSION = 1002

    // Device Security Levels
    object SecurityLevel {
        /**
         * These are plain label strings, compared by value wherever they are stored or read.
         */
        const val STRONGBOX = "StrongBox"
        const val TEE = "TEE"
        const val SOFTWARE = "Software"
        const val UNKNOWN = "Unknown"
    }

    // API Endpoints
    object Endpoints {
        /**
         * Each path resolves under BASE_API_PATH, for example "/api/v1/device/enroll". The paths
         * carry no host, which is kept separately in SERVER_URL.
         */
        const val ENROLL = "$BASE_API_PATH/device/enroll"
        const val CHALLENGE = "$BASE_API_PATH/device/challenge"
        const val VERIFY_PHOTO = "$BASE_API_PATH/photo/verify"
        const val CRL = "$BASE_API_PATH/crl/current"
        const val ROOT_CERTIFICATE = "$BASE_API_PATH/root-certificate"
        const val DEVICES = "$BASE_API_PATH/devices"
        const val REVOKE = "$BASE_API_PATH/certificate/revoke"
    }

    // Validation
    const val CHALLENGE_VALIDITY_MINUTES = 5L
    /**
     * 300 seconds equals the 5 minutes of CHALLENGE_VALIDITY_MINUTES, but the two constants use
     * different units.
     */
    const val TIMESTAMP_TOLERANCE_SECONDS = 300L // 5 minutes
    const val SEQUENCE_NUMBER_INCREMENT = 1L

    // Trust Score Thresholds
    const val MIN_TRUST_SCORE = 0.8

    // Root Detection
    val ROOT_INDICATORS = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    )
}
