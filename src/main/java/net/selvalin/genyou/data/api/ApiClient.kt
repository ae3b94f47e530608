/*
 * Builds one AuthApi per instance: OkHttp with the configured connect, read and write timeouts,
 * Gson for JSON bodies, and a base URL read from the settings once at construction, so a later
 * change of the setting only reaches a new ApiClient.
 */
package net.selvalin.genyou.data.api

import android.content.Context
import java.util.concurrent.TimeUnit
import net.selvalin.genyou.BuildConfig
import net.selvalin.genyou.utils.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client for the certificate server. The server URL is the app setting
 * [KEY_SERVER_URL], BuildConfig.SERVER_URL when unset.
 */
class ApiClient(context: Context) {

    companion object {
        const val SETTINGS_NAME = "settings"
        const val KEY_SERVER_URL = "server_url"

        fun serverUrl(context: Context): String =
            context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, null) ?: BuildConfig.SERVER_URL
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(Constants.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(Constants.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(Constants.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit needs a base URL ending in one slash: "host/api//" and "host/api" both become
     * "host/api/".
     */
    val authApi: AuthApi = Retrofit.Builder()
        .baseUrl(serverUrl(context).trimEnd('/') + "/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AuthApi::class.java)
}
