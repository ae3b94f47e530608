/*
 * Calls PhotoRepository, CertificateManager and VerificationManager directly, without launching
 * the activity. signedPhotoId enrolls, signs one FakeCamera image and returns its database id. The
 * tests then verify that photo locally, tamper with its file or its stored signature, or export it
 * to a file that is imported and checked again.
 */
package net.selvalin.genyou

import java.io.File
import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.PhotoSigner
import net.selvalin.genyou.data.local.PhotoDatabase
import net.selvalin.genyou.data.repository.EnrollmentRepository
import net.selvalin.genyou.data.repository.PhotoRepository
import net.selvalin.genyou.data.repository.PhotoRepository.PhotoSigningResult
import net.selvalin.genyou.stubs.FakeAndroidKeyStore
import net.selvalin.genyou.stubs.FakeCamera
import net.selvalin.genyou.stubs.StandIns
import net.selvalin.genyou.utils.toBase64
import net.selvalin.genyou.verification.VerificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The photo calls that PhotoRepository, CertificateManager and VerificationManager offer a caller. */
@RunWith(RobolectricTestRunner::class)
class PhotoCallsTest {
    @get:Rule
    val app = AppRule(launch = false)

    /**
     * A getter, so the lookup runs inside a test after AppRule.before has installed StandIns.
     */
    private val photos get() = singleton<PhotoRepository>()

    /**
     * Enrolls first because signing without enrollment returns an Error, as
     * refusesToSignWhenNotEnrolled shows.
     */
    private fun signedPhotoId(): String = runBlocking {
        singleton<EnrollmentRepository>().enrollDevice()
        val result = photos.signPhoto(FakeCamera.jpeg(1), PhotoSigner.CameraSettings(imageWidth = 640, imageHeight = 480), null)
        (result as PhotoSigningResult.Success).photoId
    }

    @Test
    fun refusesToSignWhenNotEnrolled() = runBlocking {
        val result = photos.signPhoto(FakeCamera.jpeg(1), PhotoSigner.CameraSettings(imageWidth = 1, imageHeight = 1), null)
        assertEquals("Device not enrolled", (result as PhotoSigningResult.Error).message)
    }

    @Test
    fun verifiesLocallyUntilThePhotoBytesChange() = runBlocking {
        val id = signedPhotoId()
        assertTrue(photos.verifyPhotoLocally(id).getOrThrow())
        assertTrue(photos.getPhotoById(id)!!.verified)

        val file = File(photos.getPhotoById(id)!!.photoPath)
        // Bumps the byte at offset 100 of the stored file, which assumes the file is longer than
        // that; verification must then return false instead of failing.
        file.writeBytes(file.readBytes().also { it[100] = (it[100] + 1).toByte() })
        assertFalse(photos.verifyPhotoLocally(id).getOrThrow())
    }

    @Test
    fun aPhotoWithAnAlteredSignatureIsNotVerifiedByTheServer() = runBlocking {
        val id = signedPhotoId()
        val dao = singleton<PhotoDatabase>().signedPhotoDao()
        val photo = dao.getPhotoById(id)!!
        // Changes the stored row directly through the DAO, so the repository sends the altered
        // signature to the server.
        dao.updatePhoto(photo.copy(signature = photo.signature.reversed()))

        val response = photos.verifyPhotoWithServer(id).getOrThrow()

        // A refusal comes back as a successful call whose response has success false, and the
        // stored verified flag is left false.
        assertFalse(response.success)
        assertFalse(dao.getPhotoById(id)!!.verified)
    }

    @Test
    fun exportsASignedPhotoThatImportsAndVerifies() = runBlocking {
        val id = signedPhotoId()
        val out = File(app().cacheDir, "photo.spf")

        assertEquals(out, photos.exportSignedPhoto(id, out).getOrThrow())

        val certificates = singleton<CertificateManager>()
        assertTrue(certificates.importAndVerify(out).getOrThrow().success)
        val verifier = VerificationManager(singleton())
        val verified = verifier.verifySignedPhotoFile(out, StandIns.server.rootCertificate)
        assertTrue(verified.message, verified.success)
        assertEquals(1.0, verified.trustScore, 0.0)
        // The same file fails against the keystore's attestation root, a different root from the
        // one it verified against above.
        assertFalse(verifier.verifySignedPhotoFile(out, FakeAndroidKeyStore.attestationRoot).success)

        // Writes the export with one change into a separate file, which leaves photo.spf intact
        // for the next case.
        fun altered(change: JSONObject.() -> Unit) =
            File(app().cacheDir, "altered.spf").apply { writeText(JSONObject(out.readText()).apply(change).toString()) }
        assertFalse(certificates.importAndVerify(altered { put("photo", FakeCamera.jpeg(2).toBase64()) }).getOrThrow().success)
        assertFalse(certificates.importAndVerify(altered { getJSONObject("metadata").put("device_id", "forged") }).getOrThrow().success)
    }
}
