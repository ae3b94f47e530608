package net.selvalin.genyou

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.data.repository.PhotoRepository
import net.selvalin.genyou.stubs.FakeCamera
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoFlowTest {
    @get:Rule
    val app = AppRule()

    private val screen get() = app.screen

    private fun photos() = runBlocking { singleton<PhotoRepository>().getAllPhotos().first() }

    @Before
    fun enroll() {
        screen.tap("Enroll")
        screen.waitFor("Capture")
    }

    private fun capture() {
        screen.tap("Capture")
        screen.waitFor("Photo signed")
        screen.settle(25)
        assertFalse(screen.has("Photo signed"))
    }

    @Test
    fun capturesAndSignsAPhoto() {
        capture()

        val photo = photos().single()
        val metadata = JSONObject(photo.metadata)
        assertEquals(1L, photo.sequenceNumber)
        assertEquals(1L, metadata.getLong("sequence_number"))
        assertEquals(48.8584, metadata.getJSONObject("location").getDouble("latitude"), 1e-9)
        assertEquals(FakeCamera.WIDTH, metadata.getJSONObject("camera_settings").getInt("image_width"))
        val file = File(photo.photoPath).readBytes()
        assertTrue(file.copyOf(FakeCamera.jpeg.size).contentEquals(FakeCamera.jpeg))
        assertTrue(String(file, Charsets.ISO_8859_1).contains("---PHOTOAUTH-SIGNATURE-BLOCK-V1---\n{"))
    }
}
