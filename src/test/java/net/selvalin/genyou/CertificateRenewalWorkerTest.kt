/*
 * Robolectric tests for the certificate renewal worker, run against the app's dependency graph.
 * The worker is built with the application's worker factory and its doWork is called directly, so
 * each run is synchronous and independent of WorkManager's schedule. Certificates placed in
 * SecureStorage decide whether renewal is due.
 */
package net.selvalin.genyou

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.data.repository.EnrollmentRepository
import net.selvalin.genyou.stubs.FakeAndroidKeyStore
import net.selvalin.genyou.stubs.StandIns
import net.selvalin.genyou.work.CertificateRenewalWorker
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CertificateRenewalWorkerTest {
    @get:Rule
    val app = AppRule(launch = false)

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<CertificateRenewalWorker>(app()).setWorkerFactory(app().workerFactory).build().doWork()
    }

    /** Stores a certificate for the enrolled key that runs out in three days. */
    private fun certificateDueForRenewal(storage: SecureStorage) {
        val keys = FakeAndroidKeyStore.ecKeyPair()
        val now = Date()
        storage.storeCertificate(
            FakeAndroidKeyStore.certificate("CN=due", keys.public, "CN=due", keys.private, now, Date(now.time + TimeUnit.DAYS.toMillis(3)))
        )
    }

    @Test
    fun isScheduledAndRenewsOnlyWhenEnrolledAndDue() {
        // Application start must have enqueued exactly one job under the worker's unique name.
        val scheduled = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(CertificateRenewalWorker.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.single().state)
        val storage = singleton<SecureStorage>()

        // Not enrolled: the run succeeds and stores no certificate.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(null, storage.getCertificate())

        runBlocking { singleton<EnrollmentRepository>().enrollDevice() }
        val issued = storage.getCertificate()
        // A freshly issued certificate is not renewed, so the stored one stays equal.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(issued, storage.getCertificate())

        // A certificate ending in three days counts as due and is replaced.
        certificateDueForRenewal(storage)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertNotEquals(issued, storage.getCertificate())
        // toDays truncates, so 89 means between 89 and 90 days remain on the new certificate.
        assertEquals(89, TimeUnit.MILLISECONDS.toDays(storage.getCertificate()!!.notAfter.time - System.currentTimeMillis()))
    }

    @Test
    fun retriesWhenRenewalFails() {
        val server = MockWebServer()
        // A single 503 response makes the renewal request fail.
        server.enqueue(MockResponse().setResponseCode(503))
        StandIns.pointAppAt(app(), server.url("/").toString())
        val storage = singleton<SecureStorage>()
        storage.storeDeviceId("device")
        storage.storeKeyAlias("alias")
        certificateDueForRenewal(storage)

        // A failed renewal asks WorkManager to retry, and the count of 1 shows the worker sent one
        // request without retrying on its own.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(1, server.requestCount)
        server.shutdown()
    }
}
