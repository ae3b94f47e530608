package net.selvalin.genyou.utils

/**
 * SHA-256 of the given bytes; the function form of ByteArray.sha256().
 */
fun sha256(data: ByteArray): ByteArray = data.sha256()
