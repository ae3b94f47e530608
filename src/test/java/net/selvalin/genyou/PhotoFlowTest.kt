/*
 * Drives the launched app through HostScreen after each test enrolls in @Before, which leaves the
 * camera tab showing. The first test checks that a Capture tap made during signing is dropped,
 * then inspects the one stored photo and its file. The second test captures two photos and checks
 * the list order, server verification of one row and deletion of another.
 */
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
        // The Photo signed text must be gone after settling, so the next capture starts from an
        // idle screen.
        screen.settle(25)
        assertFalse(screen.has("Photo signed"))
    }

    @Test
    fun capturesAndSignsAPhotoAndDropsATapWhileBusy() {
        screen.tap("Capture")
        screen.waitFor("Photo signed")
        // Tapped while Photo signed is still shown; single() below proves that this tap added no
        // photo.
        screen.tap("Capture")
        screen.settle(25)
        assertFalse(screen.has("Photo signed"))

        val photo = photos().single()
        val metadata = JSONObject(photo.metadata)
        assertEquals(1L, photo.sequenceNumber)
        assertEquals(1L, metadata.getLong("sequence_number"))
        assertEquals(48.8584, metadata.getJSONObject("location").getDouble("latitude"), 1e-9)
        assertEquals(FakeCamera.WIDTH, metadata.getJSONObject("camera_settings").getInt("image_width"))
        val file = File(photo.photoPath).readBytes()
        // The file begins with the exact JPEG bytes the camera produced and also holds a signature
        // block.
        assertTrue(file.copyOf(FakeCamera.lastJpeg.size).contentEquals(FakeCamera.lastJpeg))
        assertTrue(String(file, Charsets.ISO_8859_1).contains("---PHOTOAUTH-SIGNATURE-BLOCK-V1---\n{"))
    }

    @Test
    fun listsVerifiesWithTheServerAndDeletes() {
        screen.tap("Signed photos")
        screen.waitFor("No signed photos yet")
        screen.tap("Camera")
        capture()
        capture()
        screen.tap("Signed photos")
        screen.waitFor("Verify")
        // photos() lists newest first, as the timestamp check confirms.
        val (newest, oldest) = photos()
        assertTrue(newest.timestamp > oldest.timestamp)
        assertEquals(listOf(newest.photoHash, oldest.photoHash), screen.texts().filter { it == newest.photoHash || it == oldest.photoHash })

        screen.tap("Verify")
        screen.waitFor("Verified (trust score 1.00)")
        assertEquals(listOf(true, false), photos().map { it.verified })

        // index -1 taps the last Delete, which removes the oldest photo along with its file.
        screen.tap("Delete", index = -1)
        screen.settle()
        assertEquals(listOf(newest.id), photos().map { it.id })
        assertFalse(File(oldest.photoPath).exists())
        assertFalse(screen.has(oldest.photoHash))
    }
}
