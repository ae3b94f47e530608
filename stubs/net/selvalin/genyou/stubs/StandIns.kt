package net.selvalin.genyou.stubs

// The host's part of a run in Robolectric: installs the device stand-ins (keystore, camera, a
// location fix), grants the app's permissions and points the app's server URL setting at the
// certificate server stand-in on this machine.

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import net.selvalin.genyou.data.api.ApiClient
import org.robolectric.Shadows.shadowOf

object StandIns {
    val server: CertificateServer by lazy { CertificateServer() }

    fun install(app: Application) {
        FakeAndroidKeyStore.install()
        FakeCamera.install()
        pointAppAt(app, server.url)
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584
            longitude = 2.2945
            altitude = 35.0
            accuracy = 5f
            time = System.currentTimeMillis()
        })
    }

    /** Sets the app's server URL setting; an ApiClient created afterwards uses it. */
    fun pointAppAt(app: Application, url: String) {
        app.getSharedPreferences(ApiClient.SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString(ApiClient.KEY_SERVER_URL, url).commit()
    }
}
