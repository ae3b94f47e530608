package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Revocation response
 */
data class RevocationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
