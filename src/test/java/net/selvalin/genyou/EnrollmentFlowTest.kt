/*
 * Drives the launched MainActivity through HostScreen to check enrollment as a user sees it, then
 * reads the app's stored state through singleton<T>(), which returns the same instances the app
 * holds. AppRule gives each test a fresh database and installs StandIns before the activity
 * starts. EnrollmentErrorTest instead points the app at a port where nothing listens, so the first
 * attempt fails and a retry succeeds once a server is started there.
 */
package net.selvalin.genyou

import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.KeyManager
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.stubs.CertificateServer
import net.selvalin.genyou.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnrollmentFlowTest {
    @get:Rule
    val app = AppRule()

    /**
     * A getter rather than a stored value: AppRule sets screen only in before(), after this class
     * is built, and reading the lateinit property earlier would throw.
     */
    private val screen get() = app.screen

    @Test
    fun startsOnTheEnrollmentScreenWhenNotEnrolled() {
        screen.waitFor("Device not enrolled")
        assertTrue(screen.has("Enroll"))
        // Top bar title and bottom bar label.
        assertEquals(2, screen.texts().count { it == "Enrollment" })
    }

    @Test
    fun enrollsJumpsToCameraOnceAndShowsTheEnrollment() {
        screen.waitFor("Enroll")
        screen.tap("Enroll")
        // Enrolling moves to the camera tab on its own, with no tap on Camera.
        screen.waitFor("Capture")
        assertEquals(2, screen.texts().count { it == "Camera" })

        val storage = singleton<SecureStorage>()
        val certificate = storage.getCertificate()!!
        // verify throws if the root's key did not sign the certificate, which fails the test
        // without an assert.
        certificate.verify(StandIns.server.rootCertificate.publicKey)
        assertEquals("CN=${storage.getDeviceId()}", certificate.subjectX500Principal.name)
        assertEquals(certificate.notAfter.time, storage.getCertificateExpiry())
        assertEquals(listOf(certificate, StandIns.server.rootCertificate), storage.getCertificateChain())
        assertEquals(StandIns.server.rootCertificate, singleton<CertificateManager>().loadRootCertificate().getOrThrow())
        assertEquals(listOf(storage.getKeyAlias()), singleton<KeyManager>().listDeviceKeys())

        // Back on the Enrollment tab the app stays there and shows the enrollment.
        screen.tap("Enrollment", index = -1)
        screen.waitFor("Device enrolled")
        assertTrue(screen.has(storage.getDeviceId()!!))
        assertTrue(screen.has("Security level: StrongBox"))
        assertTrue(screen.has("Certificate expires in 89 days"))
        assertFalse(screen.has("Capture"))
    }

    @Test
    fun clearingFromSettingsReturnsToEnrollmentAndEnrollingAgainWorks() {
        screen.waitFor("Enroll")
        screen.tap("Enroll")
        screen.waitFor("Capture")
        screen.tap("Settings", index = -1)
        screen.tap("Clear enrollment")
        screen.tap("Yes")
        screen.waitFor("Device not enrolled")
        assertTrue(singleton<KeyManager>().listDeviceKeys().isEmpty())
        assertNull(singleton<SecureStorage>().getCertificate())

        screen.tap("Enroll")
        screen.waitFor("Capture")
        assertTrue(singleton<SecureStorage>().isEnrolled())
    }
}

@RunWith(RobolectricTestRunner::class)
class EnrollmentErrorTest {
    /**
     * Finds a free loopback port: port 0 lets the system pick one, the server is closed at once,
     * and the number is read from the end of its url.
     */
    private val port = CertificateServer().run { close(); url.substringAfterLast(':').toInt() }

    @get:Rule
    val app = AppRule(serverUrl = "http://127.0.0.1:$port")

    @Test
    fun showsTheErrorWithTheServerDownAndRetryWorksOnceItIsBack() {
        app.screen.tap("Enroll")
        app.screen.waitFor("Enrollment failed")
        assertTrue(app.screen.texts().any { it.startsWith("Failed to request challenge") })

        // use stops the server when the block ends, which frees the port.
        CertificateServer(port).use {
            app.screen.tap("Retry")
            app.screen.waitFor("Capture")
        }
    }
}
