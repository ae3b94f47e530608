/*
 * Drives the back camera through CameraX. initialize binds a preview and a still-capture use case
 * to a lifecycle and keeps the capture use case. capturePhoto needs that stored use case, so it
 * fails until initialize has succeeded. Each capture comes back as image bytes with the flash
 * state and image size.
 */
package net.selvalin.genyou.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.selvalin.genyou.crypto.PhotoSigner

/**
 * CameraX on the back camera: a preview shown in a PreviewView and JPEG still captures.
 */
@Singleton
class CameraManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    data class CapturedPhoto(
        val photoData: ByteArray,
        val cameraSettings: PhotoSigner.CameraSettings
    )

    /**
     * Set only at the end of a successful initialize; stays null if binding threw.
     */
    private var imageCapture: ImageCapture? = null

    suspend fun initialize(lifecycleOwner: LifecycleOwner, previewView: PreviewView): Result<Unit> = runCatching {
        val cameraProvider = ProcessCameraProvider.awaitInstance(context)
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // Drops any earlier binding so calling initialize again, for example with a new
        // PreviewView, replaces the use cases instead of adding to them.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        imageCapture = capture
    }

    suspend fun capturePhoto(): Result<CapturedPhoto> = runCatching {
        val capture = imageCapture ?: throw IllegalStateException("Camera not initialized")
        // Turns the capture callback into a suspension; callbacks arrive on the main thread and
        // either resume with the image or throw the capture error out of runCatching.
        val image = suspendCancellableCoroutine<ImageProxy> { continuation ->
            capture.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) = continuation.resume(image)
                override fun onError(exception: ImageCaptureException) = continuation.resumeWithException(exception)
            })
        }
        // use closes the ImageProxy after copying, which frees it for the next capture.
        image.use {
            val buffer = it.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also { data -> buffer.get(data) }
            CapturedPhoto(
                photoData = bytes,
                cameraSettings = PhotoSigner.CameraSettings(
                    flash = capture.flashMode == ImageCapture.FLASH_MODE_ON,
                    imageWidth = it.width,
                    imageHeight = it.height
                )
            )
        }
    }
}
