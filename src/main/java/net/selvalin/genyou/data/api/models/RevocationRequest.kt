package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Revocation request
 */
data class RevocationRequest(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("reason")
    val reason: String? = null
)
