/*
 * Checks verification that needs no server, without launching the activity. The first test
 * enrolls, signs one FakeCamera image through PhotoRepository and has VerificationManager check it
 * against the root that CertificateManager saved, then alters one field at a time. The second test
 * generates a key with a known challenge and runs AttestationManager over the chain the keystore
 * returns.
 */
package net.selvalin.genyou

import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.crypto.AttestationManager
import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.KeyManager
import net.selvalin.genyou.crypto.PhotoSigner
import net.selvalin.genyou.data.repository.EnrollmentRepository
import net.selvalin.genyou.data.repository.PhotoRepository
import net.selvalin.genyou.data.repository.PhotoRepository.PhotoSigningResult
import net.selvalin.genyou.stubs.FakeAndroidKeyStore
import net.selvalin.genyou.stubs.FakeCamera
import net.selvalin.genyou.stubs.StandIns
import net.selvalin.genyou.utils.CryptoUtils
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

@RunWith(RobolectricTestRunner::class)
class OfflineVerificationTest {
    @get:Rule
    val app = AppRule(launch = false)

    @Test
    fun verifiesAnAppSignedPhotoAgainstTheSavedRootUntilItChanges() {
        val signed = runBlocking {
            singleton<EnrollmentRepository>().enrollDevice()
            val result = singleton<PhotoRepository>().signPhoto(FakeCamera.jpeg(1), PhotoSigner.CameraSettings(imageWidth = 640, imageHeight = 480), null)
            (result as PhotoSigningResult.Success).signedPhoto
        }
        val root = singleton<CertificateManager>().loadRootCertificate().getOrThrow()
        // singleton() takes its type from the constructor's parameter type.
        val verifier = VerificationManager(singleton())

        val result = verifier.verifySignedPhoto(signed, root)
        assertTrue(result.message, result.success)
        assertEquals(1.0, result.trustScore, 0.0)

        // Each copy changes one field of a valid photo and must fail with its own message: new
        // bytes no longer match the hash, a changed sequence number breaks the signature, and a
        // new deviceId no longer matches the metadata.
        val otherBytes = signed.copy(photo = FakeCamera.jpeg(2))
        assertEquals("Photo hash mismatch", verifier.verifySignedPhoto(otherBytes, root).message)
        // The replace only works if the metadata holds "sequence_number":1 written with no space;
        // otherwise the copy would equal the original and still verify.
        val otherMetadata = signed.copy(metadata = signed.metadata.replace("\"sequence_number\":1", "\"sequence_number\":2"))
        assertEquals("Signature verification failed", verifier.verifySignedPhoto(otherMetadata, root).message)
        val otherDevice = signed.copy(deviceId = "forged")
        assertEquals("Device ID in metadata doesn't match", verifier.verifySignedPhoto(otherDevice, root).message)

        // There is one result per photo, in input order, so only the altered middle one fails.
        assertEquals(listOf(true, false, true), verifier.batchVerifyPhotos(listOf(signed, otherBytes, signed), root).map { it.success })
    }

    @Test
    fun validatesTheKeystoresAttestationChainWithItsChallenge() {
        val challenge = "challenge-from-server".toByteArray()
        val key = singleton<KeyManager>().generateDeviceKey(challenge).getOrThrow()
        val attestation = singleton<AttestationManager>()

        val chain = CryptoUtils.parseCertificateChain(key.attestationChain)
        // getOrThrow fails the test with the Result's exception if the chain is rejected.
        val data = attestation.validateAttestationChain(chain, FakeAndroidKeyStore.attestationRoot).getOrThrow()

        assertTrue(attestation.verifyChallenge(data, challenge))
        assertFalse(attestation.verifyChallenge(data, "another".toByteArray()))
        assertTrue(attestation.meetsMinimumSecurityLevel(data))
        val json = JSONObject(attestation.exportAttestationDataAsJson(data))
        assertEquals("StrongBox", json.getString("attestationSecurityLevel"))
        assertEquals(FakeAndroidKeyStore.ATTESTATION_VERSION, json.getInt("attestationVersion"))
        assertEquals(FakeAndroidKeyStore.KEYMASTER_VERSION, json.getInt("keymasterVersion"))
        assertEquals(challenge.toBase64(), json.getString("attestationChallenge"))
        // A chain that holds only the root, with no key certificate, is refused, and so is the
        // real chain checked against a root that did not sign it.
        assertTrue(attestation.validateAttestationChain(listOf(FakeAndroidKeyStore.attestationRoot), FakeAndroidKeyStore.attestationRoot).isFailure)
        assertTrue(attestation.validateAttestationChain(chain, StandIns.server.rootCertificate).isFailure)
    }
}
