/*
 * Shows the camera screen. It asks for camera and fine location permission, then shows the live
 * preview, the capture status from the view model and a capture button, or the saved photo list
 * instead. Capturing needs a last known location; without one the capture is not started and a
 * rationale is shown. The preview view is created once by AndroidView and handed to the view model
 * to bind the camera.
 */
package net.selvalin.genyou.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import net.selvalin.genyou.R
import net.selvalin.genyou.ui.screens.CameraViewModel.CameraUiState

/**
 * Both are needed: hasPermissions is false unless every entry is granted.
 */
private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

@Composable
fun CameraScreen(viewModel: CameraViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiState by viewModel.uiState.collectAsState()
    // Saveable, so the photo list stays open across configuration changes, unlike the other flags.
    var showPhotos by rememberSaveable { mutableStateOf(false) }
    var noLocation by remember { mutableStateOf(false) }
    // Read once on first composition, then updated only by the launcher callback after a request.
    var granted by remember { mutableStateOf(hasPermissions(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = hasPermissions(context)
    }
    // Keyed on Unit, so the request is made once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(CAMERA_PERMISSIONS)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when {
            showPhotos -> {
                TextButton(onClick = { showPhotos = false }) { Text(stringResource(R.string.camera_title)) }
                PhotoListScreen()
            }
            // Without both permissions no preview is created, so the camera is never bound.
            !granted -> {
                Text(stringResource(R.string.camera_permission_required))
                Button(onClick = { permissionLauncher.launch(CAMERA_PERMISSIONS) }) {
                    Text(stringResource(R.string.ok))
                }
            }
            else -> {
                // The factory runs when the view is first created, so the camera is initialized
                // with that PreviewView and not again on recomposition.
                AndroidView(
                    factory = { viewContext ->
                        PreviewView(viewContext).also { viewModel.initializeCamera(lifecycleOwner, it) }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                when (val state = uiState) {
                    CameraUiState.Initializing, CameraUiState.Capturing -> Text(stringResource(R.string.loading))
                    CameraUiState.Signing -> Text(stringResource(R.string.camera_signing_photo))
                    is CameraUiState.Success -> Text(stringResource(R.string.camera_photo_signed))
                    is CameraUiState.Error -> {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        // Retry only resets the view model state; the user captures again from the
                        // button.
                        Button(onClick = viewModel::resetState) { Text(stringResource(R.string.retry)) }
                    }
                    CameraUiState.Ready -> Unit
                }
                if (noLocation) {
                    Text(stringResource(R.string.permission_location_rationale), color = MaterialTheme.colorScheme.error)
                }
                // A null location sets noLocation and skips the capture; a later success clears
                // the message.
                Button(onClick = {
                    val location = lastKnownLocation(context)
                    noLocation = location == null
                    if (location != null) viewModel.captureAndSignPhoto(location)
                }) {
                    Text(stringResource(R.string.camera_capture_button))
                }
                TextButton(onClick = { showPhotos = true }) { Text(stringResource(R.string.photo_list_title)) }
            }
        }
    }
}

private fun hasPermissions(context: Context): Boolean = CAMERA_PERMISSIONS.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val locationManager = context.getSystemService(LocationManager::class.java) ?: return null
    return runCatching {
        // Takes the newest fix across enabled providers by time; a provider without a fix is
        // skipped, and any exception, such as a denied permission, gives null.
        locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }.getOrNull()
}
