/*
 * Tests the rules the flows rest on, calling app singletons directly with no activity. It covers
 * chain checks and canonical JSON in CryptoUtils, CertificateManager's saved root and renewal
 * window, KeyManager's aliases and StrongBox fallback under FakeAndroidKeyStore, the SecureStorage
 * sequence counter and the photo DAO's queries. AppRule resets PhotoDatabase's instance before
 * each test, so every test starts with an empty database.
 */
package net.selvalin.genyou

import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.selvalin.genyou.crypto.CertificateManager
import net.selvalin.genyou.crypto.KeyManager
import net.selvalin.genyou.data.local.PhotoDatabase
import net.selvalin.genyou.data.local.SecureStorage
import net.selvalin.genyou.data.local.entities.SignedPhotoEntity
import net.selvalin.genyou.stubs.FakeAndroidKeyStore
import net.selvalin.genyou.stubs.StandIns
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.getRootCertificateFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: certificates, keys, storage and the photo queries. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val app = AppRule(launch = false)

    private val day = TimeUnit.DAYS.toMillis(1)

    /**
     * A self-signed certificate on a new EC key, valid between two epoch-millisecond times; only
     * its dates matter to the renewal checks.
     */
    private fun certificate(notBefore: Long, notAfter: Long) = FakeAndroidKeyStore.ecKeyPair().let {
        FakeAndroidKeyStore.certificate("CN=test", it.public, "CN=test", it.private, Date(notBefore), Date(notAfter))
    }

    @Test
    fun certificateChainsVerifyOnlyAgainstTheirRootAndWhileValid() {
        val root = StandIns.server.rootCertificate
        val now = System.currentTimeMillis()
        val keys = FakeAndroidKeyStore.ecKeyPair()
        // Self-signed but expired a day ago, so the only thing it can fail on is its validity
        // period.
        val leaf = FakeAndroidKeyStore.certificate("CN=leaf", keys.public, "CN=leaf", keys.private, Date(now - 2 * day), Date(now - day))

        val key = singleton<KeyManager>().generateDeviceKey(byteArrayOf(1)).getOrThrow()
        val chain = CryptoUtils.parseCertificateChain(key.attestationChain)
        assertTrue(CryptoUtils.verifyCertificateChain(chain, FakeAndroidKeyStore.attestationRoot))
        val deviceKey = singleton<KeyManager>().getPrivateKey(key.keyAlias)!!
        // Signed with the device's own keystore key, so it hangs a certificate under the
        // attestation chain, and that longer chain must be refused.
        val minted = FakeAndroidKeyStore.certificate("CN=minted", keys.public, "CN=Android Keystore Key", deviceKey, Date(now), null)
        assertFalse(CryptoUtils.verifyCertificateChain(listOf(minted) + chain, FakeAndroidKeyStore.attestationRoot))
        assertFalse(CryptoUtils.verifyCertificateChain(chain, root))
        // An expired leaf fails even when it serves as its own root, and an empty chain fails
        // rather than passing because it has nothing to check.
        assertFalse(CryptoUtils.verifyCertificateChain(listOf(leaf), leaf))
        assertFalse(CryptoUtils.verifyCertificateChain(emptyList(), root))
    }

    @Test
    fun canonicalJsonSortsKeysAtEveryLevelAndKeepsListOrder() {
        val json = CryptoUtils.createCanonicalJson(
            mapOf("b" to 1, "a" to mapOf("d" to null, "c" to listOf(mapOf("z" to true, "y" to "s"), 2)), "B" to 1.5)
        )
        // Keys sort by code point: "B" is 66 and "a" is 97, so B comes first. The map inside the
        // list is sorted too, the list keeps its order, and null is written out.
        assertEquals("""{"B":1.5,"a":{"c":[{"y":"s","z":true},2],"d":null},"b":1}""", json)
    }

    @Test
    fun rootCertificateComesFromTheSavedFileAndRenewalStartsSevenDaysAhead() {
        val manager = singleton<CertificateManager>()
        assertFalse(getRootCertificateFile(app()).exists())
        assertTrue(manager.loadRootCertificate().isFailure)
        manager.saveRootCertificate(StandIns.server.rootCertificate).getOrThrow()
        assertEquals(StandIns.server.rootCertificate, manager.loadRootCertificate().getOrThrow())

        val now = System.currentTimeMillis()
        val hour = TimeUnit.HOURS.toMillis(1)
        // Renewal starts when fewer than seven days remain: seven days plus an hour is not due,
        // seven days minus an hour is, and so is an expired certificate.
        assertFalse(manager.needsRenewal(certificate(now, now + 7 * day + hour)))
        assertTrue(manager.needsRenewal(certificate(now, now + 7 * day - hour)))
        assertTrue(manager.needsRenewal(certificate(now - 2 * day, now - day)))
        // Seven days and an hour count as 7 whole days, so the partial day is dropped.
        assertEquals(7, manager.getDaysUntilExpiry(certificate(now, now + 7 * day + hour)))
    }

    @Test
    fun keysAreListedByPrefixAndDeletingAMissingOneSucceeds() {
        val keys = singleton<KeyManager>()
        val generated = keys.generateDeviceKey(byteArrayOf(1)).getOrThrow()
        val alias = generated.keyAlias
        assertTrue(keys.isStrongBoxSupported())
        keys.generateDeviceKey(byteArrayOf(2)).getOrThrow()

        assertEquals(2, keys.listDeviceKeys().size)
        assertEquals(CryptoUtils.parseCertificateChain(generated.attestationChain)[0].publicKey, keys.getPublicKey(alias))
        assertTrue(keys.deleteKey(alias).isSuccess)
        assertFalse(keys.keyExists(alias))
        assertTrue(keys.deleteKey(alias).isSuccess)
        assertEquals(1, keys.listDeviceKeys().size)
    }

    @Test
    fun keysFallBackToTheTeeWithoutStrongBoxAndReportWhereTheyAre() {
        val keys = singleton<KeyManager>()
        assertEquals("StrongBox", keys.generateDeviceKey(byteArrayOf(1)).getOrThrow().securityLevel)
        // With StrongBox turned off, the next key falls back to the TEE.
        FakeAndroidKeyStore.strongBox = false
        assertFalse(keys.isStrongBoxSupported())
        assertEquals("TEE", keys.generateDeviceKey(byteArrayOf(1)).getOrThrow().securityLevel)
    }

    @Test
    fun sequenceNumbersContinueAcrossRestartsUntilTheEnrollmentIsCleared() {
        val storage = singleton<SecureStorage>()
        assertEquals(listOf(1L, 2L), listOf(storage.getNextSequenceNumber(), storage.getNextSequenceNumber()))
        // A second SecureStorage on the same context continues at 3, so the counter is persisted
        // and not held per instance.
        assertEquals(3L, SecureStorage(app()).getNextSequenceNumber())

        storage.storeDeviceId("device")
        storage.storeKeyAlias("alias")
        storage.storeCertificate(StandIns.server.rootCertificate)
        assertTrue(storage.isEnrolled())
        storage.clearEnrollment()
        assertFalse(storage.isEnrolled())
        assertEquals(1L, storage.getNextSequenceNumber())
    }

    @Test
    fun photoQueriesFilterByStatusDeviceTimeAndLocation() = runBlocking {
        val dao = singleton<PhotoDatabase>().signedPhotoDao()
        fun photo(id: String, time: Long, device: String = "a", verified: Boolean = false, lat: Double? = null, lon: Double? = null) =
            SignedPhotoEntity(id, File("x").path, "h", "s", "{}", time, device, time, verified, 0.0, lat, lon)
        dao.insertPhotos(
            listOf(
                photo("1", 100, verified = true, lat = 1.0, lon = 2.0), photo("2", 200, device = "b", lat = 1.0),
                photo("3", 300), photo("4", 400, device = "b", lon = 2.0)
            )
        )

        assertEquals(listOf("1"), dao.getPhotosByVerificationStatus(true).first().map { it.id })
        // Results come newest first: device b gives 4 (time 400) before 2 (time 200). The range
        // 200 to 300 includes both ends and gives 3 then 2, and a reversed range gives nothing.
        assertEquals(listOf("4", "2"), dao.getPhotosByDevice("b").first().map { it.id })
        assertEquals(listOf("3", "2"), dao.getPhotosByTimeRange(200, 300).map { it.id })
        assertTrue(dao.getPhotosByTimeRange(300, 200).isEmpty())
        // Photo 2 has only a latitude and photo 4 only a longitude, so only photo 1, which has
        // both, counts as having a location.
        assertEquals(listOf("1"), dao.getPhotosWithLocation().first().map { it.id })

        dao.updateVerificationStatus("3", true, 0.9, 500)
        dao.updateVerificationStatus("missing", true, 0.9, 500)
        // An update for a missing id changes nothing and does not throw, so the count is photo 1
        // plus photo 3.
        assertEquals(2, dao.getVerifiedPhotoCount())
        assertEquals(0.9, dao.getPhotoById("3")!!.trustScore, 0.0)
    }
}
