package net.selvalin.genyou.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Device description sent with an enrollment
 */
data class DeviceInfo(
    @SerializedName("manufacturer")
    val manufacturer: String,

    @SerializedName("model")
    val model: String,

    @SerializedName("android_version")
    val androidVersion: Int,

    @SerializedName("security_patch_level")
    val securityPatchLevel: String,

    @SerializedName("app_version")
    val appVersion: String,

    @SerializedName("app_signature")
    val appSignature: String,

    @SerializedName("build_fingerprint")
    val buildFingerprint: String? = null,

    @SerializedName("build_id")
    val buildId: String? = null
)
