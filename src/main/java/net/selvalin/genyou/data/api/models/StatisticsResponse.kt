package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Statistics response
 */
data class StatisticsResponse(
    @SerializedName("total_devices") val totalDevices: Int,
    @SerializedName("active_devices") val activeDevices: Int,
    @SerializedName("total_verifications") val totalVerifications: Int,
    @SerializedName("successful_verifications") val successfulVerifications: Int
)
