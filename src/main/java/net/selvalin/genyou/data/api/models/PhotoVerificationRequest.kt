package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Photo verification request
 */
data class PhotoVerificationRequest(
    @SerializedName("photo_hash")
    val photoHash: String,

    @SerializedName("metadata")
    val metadata: String,

    @SerializedName("signature")
    val signature: String,

    @SerializedName("device_id")
    val deviceId: String
)
