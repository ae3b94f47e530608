package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Photo verification response
 */
data class PhotoVerificationResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("trust_score")
    val trustScore: Double,

    @SerializedName("message")
    val message: String,

    @SerializedName("warnings")
    val warnings: List<String>? = null,

    @SerializedName("verified_at")
    val verifiedAt: String? = null
)
