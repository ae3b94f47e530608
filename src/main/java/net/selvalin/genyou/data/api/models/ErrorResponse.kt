package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Error response from API
 */
data class ErrorResponse(
    @SerializedName("error")
    val error: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("details")
    val details: Map<String, Any>? = null
)
