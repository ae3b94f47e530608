/*
 * Declares the four calls to the certificate server as suspending Retrofit functions; paths come
 * from Constants.Endpoints.
 */
package net.selvalin.genyou.data.api

import net.selvalin.genyou.data.api.models.ChallengeResponse
import net.selvalin.genyou.data.api.models.EnrollmentRequest
import net.selvalin.genyou.data.api.models.EnrollmentResponse
import net.selvalin.genyou.data.api.models.PhotoVerificationRequest
import net.selvalin.genyou.data.api.models.PhotoVerificationResponse
import net.selvalin.genyou.data.api.models.RootCertificateResponse
import net.selvalin.genyou.utils.Constants
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Certificate server API
 */
interface AuthApi {
    /**
     * Each call returns the raw Response, so an error status does not throw and callers must check
     * isSuccessful and the body themselves.
     */
    @POST(Constants.Endpoints.CHALLENGE)
    suspend fun requestChallenge(): Response<ChallengeResponse>

    @POST(Constants.Endpoints.ENROLL)
    suspend fun enrollDevice(@Body request: EnrollmentRequest): Response<EnrollmentResponse>

    @GET(Constants.Endpoints.ROOT_CERTIFICATE)
    suspend fun getRootCertificate(): Response<RootCertificateResponse>

    @POST(Constants.Endpoints.VERIFY_PHOTO)
    suspend fun verifyPhoto(@Body request: PhotoVerificationRequest): Response<PhotoVerificationResponse>
}
