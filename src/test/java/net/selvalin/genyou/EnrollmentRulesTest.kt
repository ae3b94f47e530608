/*
 * Calls EnrollmentRepository.enrollDevice directly, without launching the activity, against a
 * MockWebServer that answers requests with the queued responses in order. Each test queues the
 * answers its path needs, then checks the recorded requests, the result and what SecureStorage
 * holds.
 */
package net.selvalin.genyou

import java.time.Instant
import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.crypto.KeyManager
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.data.repository.EnrollmentRepository
import net.selvalin.genyou.data.repository.EnrollmentRepository.EnrollmentResult
import net.selvalin.genyou.stubs.StandIns
import net.selvalin.genyou.utils.toBase64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of EnrollmentRepository.enrollDevice, against a server that answers as each case needs. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentRulesTest {
    private val server = MockWebServer()

    @get:Rule
    val app = AppRule(launch = false, serverUrl = server.url("/").toString())

    @After
    fun stop() = server.shutdown()

    private fun json(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun enrollmentResponse(notAfter: String, expiresAt: String): String {
        // The server root's encoding, in Base64, fills both certificate fields, because these
        // tests look at what enrollDevice does with the answer, not at the certificate itself.
        val certificate = StandIns.server.rootCertificate.encoded.toBase64()
        return """{"device_id":"d","certificate":"$certificate","certificate_chain":["$certificate"],""" +
            """"not_after":"$notAfter","expires_at":"$expiresAt"}"""
    }

    @Test
    fun retriesOnceWhenTheAttestationIsNotYetValid() {
        json(200, """{"challenge":"0a0b0c"}""")
        json(400, """{"detail":"Attestation not yet valid"}""")
        json(200, enrollmentResponse("2030-01-01T00:00:00Z", "2030-01-01T00:00:00Z"))
        // Answers the request made after the enrollment succeeds, and the result is still Success
        // with a 404 here.
        json(404, "{}")

        val result = runBlocking { singleton<EnrollmentRepository>().enrollDevice() }

        assertTrue(result is EnrollmentResult.Success)
        server.takeRequest()
        // The challenge request is skipped, and the rejected submission and its retry must carry
        // identical bodies, so the retry resends the same request.
        assertEquals(server.takeRequest().body.readUtf8(), server.takeRequest().body.readUtf8())
        assertEquals(4, server.requestCount)
    }

    @Test
    fun deletesTheKeyWhenTheSubmissionIsRefused() {
        json(200, """{"challenge":"0a0b0c"}""")
        json(400, """{"message":"Attestation key does not match"}""")

        val result = runBlocking { singleton<EnrollmentRepository>().enrollDevice() }

        assertTrue((result as EnrollmentResult.Error).message.contains("submit"))
        // Only two requests are made: unlike the not yet valid case, this refusal is not retried.
        assertEquals(2, server.requestCount)
        assertTrue(singleton<KeyManager>().listDeviceKeys().isEmpty())
    }

    @Test
    fun storesNotAfterBeforeExpiresAtAndRestartsTheSequenceNumbers() {
        val storage = singleton<SecureStorage>()
        // Draws 1, 2 and 3 first, so the 1 at the end shows that enrollment restarts the counter.
        repeat(3) { storage.getNextSequenceNumber() }
        json(200, """{"challenge":"0a0b0c"}""")
        json(200, enrollmentResponse("2030-01-01T00:00:00Z", "2031-06-01T00:00:00Z"))
        json(404, "{}")

        runBlocking { singleton<EnrollmentRepository>().enrollDevice() }

        assertEquals(Instant.parse("2030-01-01T00:00:00Z").toEpochMilli(), storage.getCertificateExpiry())
        assertEquals(1L, storage.getNextSequenceNumber())
    }
}
