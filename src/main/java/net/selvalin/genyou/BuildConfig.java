package net.selvalin.genyou;

/**
 * Auto-generated build configuration constants.
 *
 * Provides compile-time configuration values including:
 * - Application ID
 * - Build type (debug/release)
 * - Version information
 * - Server URL
 * - Certificate validity
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "net.selvalin.genyou";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;

    /**
     * Server base URL.
     */
    public static final String SERVER_URL = "https://api.photoauth.example";

    /**
     * Certificate validity in days.
     */
    public static final int CERTIFICATE_VALIDITY_DAYS = 90;
}
