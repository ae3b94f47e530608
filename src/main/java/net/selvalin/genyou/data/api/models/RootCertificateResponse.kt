package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Root certificate response
 */
data class RootCertificateResponse(
    @SerializedName("certificate") val certificate: String,
    @SerializedName("fingerprint") val fingerprint: String,
    @SerializedName("expires_at") val expiresAt: String
)
