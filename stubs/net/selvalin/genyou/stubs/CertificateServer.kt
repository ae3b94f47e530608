/*
 * Each endpoint is bound by route, which reads the request body as text, passes it to its handler
 * and writes the returned status and object as JSON, turning any exception into a 400 error body.
 * The calls must come in order: challenge stores a hex value with its expiry time, enroll removes
 * that value (so a second use fails) and records the issued certificate under the device ID, and
 * verify looks that ID up and answers 404 until the device has enrolled. Both maps live only in
 * this object, so a new CertificateServer knows no challenges or devices.
 */
package net.selvalin.genyou.stubs

// Stand-in for the app's certificate server (its backend, not here), on 127.0.0.1 only: issues
// one-time challenges, enrols devices by issuing X.509 device certificates signed by its own root,
// serves that root and verifies photo signatures with the device certificate. Run alone with
// main(port); the app reaches it through its server URL setting.

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import net.selvalin.genyou.data.api.models.ChallengeResponse
import net.selvalin.genyou.data.api.models.EnrollmentRequest
import net.selvalin.genyou.data.api.models.EnrollmentResponse
import net.selvalin.genyou.data.api.models.ErrorResponse
import net.selvalin.genyou.data.api.models.PhotoVerificationRequest
import net.selvalin.genyou.data.api.models.PhotoVerificationResponse
import net.selvalin.genyou.data.api.models.RootCertificateResponse
import net.selvalin.genyou.utils.Constants
import net.selvalin.genyou.utils.CryptoUtils
import net.selvalin.genyou.utils.fromBase64
import net.selvalin.genyou.utils.sha256
import net.selvalin.genyou.utils.toBase64
import net.selvalin.genyou.utils.toHex

class CertificateServer(port: Int = 0) : AutoCloseable {
    private val gson = Gson()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val rootKeys = FakeAndroidKeyStore.ecKeyPair()
    private val challenges = ConcurrentHashMap<String, Long>()
    private val devices = ConcurrentHashMap<String, X509Certificate>()

    val rootCertificate: X509Certificate = FakeAndroidKeyStore.certificate(
        ROOT_NAME, rootKeys.public, ROOT_NAME, rootKeys.private, Date(), null
    )

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        route(Constants.Endpoints.CHALLENGE) { challenge() }
        route(Constants.Endpoints.ENROLL) { enroll(gson.fromJson(it, EnrollmentRequest::class.java)) }
        route(Constants.Endpoints.ROOT_CERTIFICATE) {
            200 to RootCertificateResponse(encode(rootCertificate), fingerprint(rootCertificate), rootCertificate.notAfter.toInstant().toString())
        }
        route(Constants.Endpoints.VERIFY_PHOTO) { verify(gson.fromJson(it, PhotoVerificationRequest::class.java)) }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun route(path: String, handler: (String) -> Pair<Int, Any>) = http.createContext(path) { exchange ->
        val (status, body) = try {
            handler(exchange.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            400 to ErrorResponse("bad_request", e.message ?: "Malformed request")
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun challenge(): Pair<Int, Any> {
        val challenge = ByteArray(32).also { random.nextBytes(it) }.toHex()
        challenges[challenge] = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Constants.CHALLENGE_VALIDITY_MINUTES)
        return 200 to ChallengeResponse(challenge)
    }

    private fun enroll(request: EnrollmentRequest): Pair<Int, Any> {
        // A challenge is used up by the first enrollment that names it.
        val expiresAt = challenges.remove(request.challenge)
            ?: return 400 to ErrorResponse("invalid_challenge", "Unknown or already used challenge")
        if (expiresAt < System.currentTimeMillis()) return 400 to ErrorResponse("invalid_challenge", "Challenge expired")

        val attestationLeaf = CryptoUtils.parseCertificateFromBase64(request.attestationChain.first())
        val publicKeyPem = String(request.publicKey.fromBase64())
        val submittedKey = publicKeyPem.replace(Regex("-----[A-Z ]+-----"), "").fromBase64()
        if (!attestationLeaf.publicKey.encoded.contentEquals(submittedKey)) {
            return 400 to ErrorResponse("invalid_attestation", "Attestation key does not match the public key")
        }

        val notBefore = Date()
        val notAfter = Date(notBefore.time + TimeUnit.DAYS.toMillis(Constants.CERTIFICATE_VALIDITY_DAYS.toLong()))
        val certificate = FakeAndroidKeyStore.certificate(
            "CN=${request.deviceId}", attestationLeaf.publicKey, ROOT_NAME, rootKeys.private, notBefore, notAfter
        )
        devices[request.deviceId] = certificate
        return 200 to EnrollmentResponse(
            deviceId = request.deviceId,
            certificate = encode(certificate),
            certificateChain = listOf(encode(certificate), encode(rootCertificate)),
            serialNumber = certificate.serialNumber.toString(16),
            notBefore = certificate.notBefore.toInstant().toString(),
            notAfter = certificate.notAfter.toInstant().toString(),
            fingerprint = fingerprint(certificate)
        )
    }

    /** Checks the signature over the hex hash followed by the metadata, as the app signs it. */
    private fun verify(request: PhotoVerificationRequest): Pair<Int, Any> {
        val certificate = devices[request.deviceId]
            ?: return 404 to ErrorResponse("unknown_device", "No certificate for device ${request.deviceId}")
        val signatureValid = runCatching {
            Signature.getInstance(Constants.SIGNATURE_ALGORITHM).run {
                initVerify(certificate.publicKey)
                update((request.photoHash + request.metadata).toByteArray())
                verify(request.signature.fromBase64())
            }
        }.getOrDefault(false)
        val metadataHash = runCatching {
            JsonParser.parseString(request.metadata).asJsonObject.get("photo_hash").asString
        }.getOrNull()
        val certificateValid = runCatching { certificate.checkValidity() }.isSuccess
        val message = when {
            !signatureValid -> "Signature verification failed"
            metadataHash != request.photoHash -> "Metadata does not name the photo hash"
            !certificateValid -> "Device certificate expired"
            else -> "Photo verified"
        }
        val success = signatureValid && metadataHash == request.photoHash && certificateValid
        return 200 to PhotoVerificationResponse(success, if (success) 1.0 else 0.0, message, verifiedAt = Date().toInstant().toString())
    }

    private fun encode(certificate: X509Certificate) = certificate.toBase64()

    private fun fingerprint(certificate: X509Certificate) = certificate.encoded.sha256().toHex()

    companion object {
        private const val ROOT_NAME = "CN=Certificate Server Stand-in Root"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = CertificateServer(args.firstOrNull()?.toInt() ?: 0)
            println("Certificate server stand-in listening on ${server.url}")
        }
    }
}
