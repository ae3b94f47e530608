/*
 * A capture follows one path. Binding ImageCapture makes the factory's provider build a Reader and
 * keep it in the reader field. submitStillCaptureRequests then calls deliver once per request,
 * which renders the next numbered frame, keeps it in lastJpeg, queues it as a JpegImage carrying
 * the request's tag bundle and calls the listener on its executor. A request sent before any
 * Reader exists delivers nothing.
 */
package net.selvalin.genyou.stubs

// Stand-in for the device's camera (a device): a CameraXConfig with one back camera "0" that CameraX
// runs on. Each still capture request puts one JPEG (a plain grey frame) into the capture's image
// reader, so ImageCapture delivers it through CameraX's own pipeline. Uses CameraX's internal
// (@RestrictTo) interfaces of camera-core 1.5.3; methods that nothing here needs answer empty values.

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

object FakeCamera {
    const val WIDTH = 640
    const val HEIGHT = 480
    private val SIZE = Size(WIDTH, HEIGHT)
    private var configured = false

    /** The reader of the bound ImageCapture, where still captures land. */
    @Volatile
    private var reader: Reader? = null

    private var frames = 0

    /** The last frame captured. */
    @Volatile
    var lastJpeg = ByteArray(0)
        private set

    /** A plain frame whose grey level follows the frame number, so that captures differ. */
    fun jpeg(frame: Int): ByteArray {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        image.graphics.apply { color = java.awt.Color((frame * 37) % 256, 128, 128); fillRect(0, 0, WIDTH, HEIGHT) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Gives CameraX this camera; a camera configured for an earlier app is shut down first. */
    fun install() {
        if (configured) ProcessCameraProvider.shutdown().get()
        ProcessCameraProvider.configureInstance(
            CameraXConfig.Builder()
                .setCameraFactoryProvider { _, _, _, _, _, _ -> cameraFactory() }
                .setDeviceSurfaceManagerProvider { _, _, _ -> surfaceManager() }
                .setUseCaseConfigFactoryProvider { context -> useCaseConfigFactory(context) }
                .build()
        )
        configured = true
    }

    private fun cameraFactory(): CameraFactory {
        val camera = camera()
        return stub(CameraFactory::class.java) { method, _ ->
            when (method.name) {
                "getCamera" -> camera
                "getAvailableCameraIds" -> setOf("0")
                "getCameraPresenceSource" -> ConstantObservable.withValue(listOf(CameraIdentifier.create("0")))
                else -> DEFAULT
            }
        }
    }

    private fun camera(): CameraInternal {
        val info = cameraInfo()
        val control = cameraControl()
        // The state is OPEN from the start and never changes, unlike a Camera2 camera, which
        // starts closed and opens only when use cases attach.
        val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.OPEN) }
        return stub(CameraInternal::class.java) { method, args ->
            when (method.name) {
                "getCameraInfoInternal" -> info
                "getCameraControlInternal" -> control
                "getCameraState" -> state
                "attachUseCases" -> (args[0] as Collection<*>).forEach {
                    (it as UseCase).onSessionStart()
                    it.onCameraControlReady()
                }
                else -> DEFAULT
            }
        }
    }

    private fun cameraInfo(): CameraInfoInternal = stub(CameraInfoInternal::class.java) { method, _ ->
        when (method.name) {
            "getCameraId" -> "0"
            "getImplementationType" -> CameraInfo.IMPLEMENTATION_TYPE_CAMERA2
            "getLensFacing" -> CameraSelector.LENS_FACING_BACK
            "getSupportedResolutions" -> listOf(SIZE)
            "getSupportedOutputFormats" -> setOf(ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
            "getSupportedDynamicRanges" -> setOf(DynamicRange.SDR)
            "getCameraQuirks" -> Quirks(emptyList())
            "getTimebase" -> Timebase.UPTIME
            "getEncoderProfilesProvider" -> EncoderProfilesProvider.EMPTY
            "getSensorRect" -> Rect(0, 0, WIDTH, HEIGHT)
            "getIntrinsicZoomRatio" -> 1f
            else -> DEFAULT
        }
    }

    private fun cameraControl(): CameraControlInternal {
        var flashMode = ImageCapture.FLASH_MODE_OFF
        return stub(CameraControlInternal::class.java) { method, args ->
            when (method.name) {
                "getFlashMode" -> flashMode
                "setFlashMode" -> { flashMode = args[0] as Int; null }
                "getSessionConfig" -> SessionConfig.defaultEmptySessionConfig()
                "getInteropConfig" -> OptionsBundle.emptyBundle()
                "submitStillCaptureRequests" -> {
                    val requests = args[0] as List<*>
                    requests.forEach { reader?.deliver((it as CaptureConfig).tagBundle) }
                    Futures.immediateFuture(requests.map { null })
                }
                else -> DEFAULT
            }
        }
    }

    private fun surfaceManager(): CameraDeviceSurfaceManager = stub(CameraDeviceSurfaceManager::class.java) { method, args ->
        when (method.name) {
            "getSuggestedStreamSpecs" -> SurfaceStreamSpecQueryResult(
                (args[3] as Map<*, *>).keys.associate { (it as UseCaseConfig<*>) to StreamSpec.builder(SIZE).build() }, emptyMap(), 30
            )
            "transformSurfaceConfig" -> SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW)
            else -> DEFAULT
        }
    }

    /** Camera2's use case defaults, with ImageCapture reading from this camera's reader. */
    private fun useCaseConfigFactory(context: Context): UseCaseConfigFactory {
        val camera2 = Camera2UseCaseConfigFactory(context)
        return UseCaseConfigFactory { type, mode ->
            val config = camera2.getConfig(type, mode) ?: OptionsBundle.emptyBundle()
            if (type != UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) config
            else MutableOptionsBundle.from(config).apply {
                insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, ImageReaderProxyProvider { width, height, format, maxImages, _ ->
                    Reader(width, height, format, maxImages).also { reader = it }
                })
            }
        }
    }

    private class Reader(width: Int, height: Int, format: Int, maxImages: Int) : ImageReaderProxy {
        /**
         * No frame ever reaches this ImageReader's surface, and images come only from deliver.
         * CameraX's own reader proxy takes its images from the camera through that surface.
         */
        private val imageReader = ImageReader.newInstance(width, height, format, maxImages)
        private val images = ArrayDeque<ImageProxy>()
        private var listener: ImageReaderProxy.OnImageAvailableListener? = null
        private var executor: Executor? = null

        fun deliver(tagBundle: TagBundle) {
            lastJpeg = jpeg(++frames)
            // The queue has no bound and JpegImage.close frees nothing, unlike an ImageReader,
            // where at most maxImages images can be acquired at once until they are closed.
            synchronized(images) { images.addLast(JpegImage(lastJpeg, ImmutableImageInfo.create(tagBundle, System.nanoTime(), 0, Matrix(), 0))) }
            val listener = listener ?: return
            executor?.execute { listener.onImageAvailable(this) }
        }

        override fun acquireLatestImage(): ImageProxy? = synchronized(images) { images.removeLastOrNull().also { images.clear() } }
        override fun acquireNextImage(): ImageProxy? = synchronized(images) { images.removeFirstOrNull() }
        override fun close() = imageReader.close()
        override fun getHeight() = imageReader.height
        override fun getWidth() = imageReader.width
        override fun getImageFormat() = imageReader.imageFormat
        override fun getMaxImages() = imageReader.maxImages
        override fun getSurface(): Surface = imageReader.surface
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            this.listener = listener
            this.executor = executor
        }
        override fun clearOnImageAvailableListener() {
            listener = null
        }
    }

    private class JpegImage(private val jpeg: ByteArray, private val info: ImageInfo) : ImageProxy {
        private var cropRect = Rect(0, 0, WIDTH, HEIGHT)
        override fun close() = Unit
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, WIDTH, HEIGHT)
        }
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = HEIGHT
        override fun getWidth() = WIDTH
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
        override fun getImageInfo() = info
        /**
         * No android.media.Image backs this proxy, unlike an ImageProxy from an ImageReader, whose
         * getImage gives the image it wraps.
         */
        override fun getImage(): Image? = null
    }

    private val DEFAULT = Any()

    /** An implementation of the interface that answers through the handler, else with an empty value. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> stub(type: Class<T>, handler: (Method, Array<Any?>) -> Any? = { _, _ -> DEFAULT }): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
            val arguments = args ?: emptyArray()
            when (method.name) {
                "equals" -> return@InvocationHandler proxy === arguments[0]
                "hashCode" -> return@InvocationHandler System.identityHashCode(proxy)
                "toString" -> return@InvocationHandler "Fake${type.simpleName}"
                "getImplementation" -> return@InvocationHandler proxy
            }
            val answer = handler(method, arguments)
            when {
                answer !== DEFAULT -> answer
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *arguments)
                else -> emptyValue(method.returnType)
            }
        }) as T

    private fun emptyValue(type: Class<*>): Any? = when {
        type == java.lang.Boolean.TYPE -> false
        type == Integer.TYPE -> 0
        type == java.lang.Long.TYPE -> 0L
        type == java.lang.Float.TYPE -> 0f
        type == java.lang.Double.TYPE -> 0.0
        ListenableFuture::class.java.isAssignableFrom(type) -> Futures.immediateFuture(null)
        type == List::class.java || type == Collection::class.java -> emptyList<Any>()
        type == Set::class.java -> emptySet<Any>()
        type == Map::class.java -> emptyMap<Any, Any>()
        LiveData::class.java.isAssignableFrom(type) -> MutableLiveData<Any>()
        type.isInterface -> stub(type)
        else -> null
    }
}
