package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Enrollment request payload
 */
data class EnrollmentRequest(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("public_key")
    val publicKey: String,

    @SerializedName("attestation_chain")
    val attestationChain: List<String>,

    @SerializedName("challenge")
    val challenge: String,

    @SerializedName("device_info")
    val deviceInfo: DeviceInfo
)
