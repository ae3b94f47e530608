package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Enrollment challenge, hex encoded
 */
data class ChallengeResponse(
    @SerializedName("challenge")
    val challenge: String
)
