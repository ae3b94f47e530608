/*
 * Encoding, hashing, date and file helpers shared across the app.
 */
package net.selvalin.genyou.utils

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

fun X509Certificate.toBase64(): String = encoded.toBase64()

/**
 * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so wrapped
 * text decodes.
 */
fun String.fromBase64(): ByteArray = Base64.getMimeDecoder().decode(this)

/**
 * Each byte gives two lowercase digits, negatives as unsigned: [10, -1] gives "0aff".
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Reads pairs of hex digits; an odd last digit becomes its own byte ("abc" gives 0xab, 0x0c) and a
 * non-hex pair throws.
 */
fun String.toHexByteArray(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance(Constants.DIGEST_ALGORITHM).digest(this)

fun generateDeviceId(): String = UUID.randomUUID().toString()

/**
 * Accepts an instant ("2025-01-01T00:00:00Z") or a date-time with an offset.
 */
fun String.parseIso8601ToTimestamp(): Long =
    runCatching { Instant.parse(this) }.getOrElse { OffsetDateTime.parse(this).toInstant() }.toEpochMilli()

/**
 * Whole days left from now; negative once the date has passed.
 */
fun Date.daysUntil(): Long = TimeUnit.MILLISECONDS.toDays(time - System.currentTimeMillis())

fun X509Certificate.daysUntilExpiry(): Long = notAfter.daysUntil()

/**
 * True when the certificate ends within days from now or already has: days 7 with 3 days left
 * gives true.
 */
fun isExpiredOrExpiringSoon(certificate: X509Certificate, days: Int): Boolean =
    certificate.notAfter.time - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(days.toLong())

fun getRootCertificateFile(context: Context): File = File(context.filesDir, Constants.ROOT_CA_FILENAME)

fun getSignedPhotosDir(context: Context): File =
    File(context.filesDir, Constants.SIGNED_PHOTOS_DIR).apply { mkdirs() }
