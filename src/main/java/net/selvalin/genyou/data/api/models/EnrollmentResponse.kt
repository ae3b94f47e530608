package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Enrollment response payload
 */
data class EnrollmentResponse(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("certificate")
    val certificate: String,

    @SerializedName("certificate_chain")
    val certificateChain: List<String>,

    @SerializedName("serial_number")
    val serialNumber: String? = null,

    @SerializedName("not_before")
    val notBefore: String? = null,

    @SerializedName("not_after")
    val notAfter: String? = null,

    @SerializedName("expires_at")
    val expiresAt: String? = null,

    @SerializedName("fingerprint")
    val fingerprint: String? = null,

    @SerializedName("message")
    val message: String? = null
)
