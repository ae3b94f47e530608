/*
 * A Hilt-injected coroutine worker that WorkManager runs about once a day to re-enroll the device
 * when its certificate needs renewal. The companion's schedule registers one named periodic job
 * and keeps any job already under that name, and cancel removes it by the same name. Each run asks
 * the repository whether the device is enrolled and whether renewal is due, and ends with success
 * if either answer is no. Otherwise it calls enrollDevice, mapping Success to success and mapping
 * Error or any thrown exception to retry. The two notification helpers only write log lines.
 */
package net.selvalin.genyou.work

import android.content.Context
import android.util.Log

import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.util.concurrent.TimeUnit

import net.selvalin.genyou.data.repository.EnrollmentRepository

/**
 * Background worker that checks and renews device certificates before they expire.
 * Runs periodically (daily) to ensure certificates are always valid.
 */
@HiltWorker
class CertificateRenewalWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val enrollmentRepository: EnrollmentRepository
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "CertificateRenewalWorker"
        const val WORK_NAME = "certificate_renewal_work"

        /**
         * Schedule periodic certificate renewal checks.
         * Checks daily for certificates that need renewal.
         */
        fun schedule(context: Context) {
            // The job waits for a network connection and a battery that is not low, so a due check
            // can run later than the one-day interval.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<CertificateRenewalWorker>(
                repeatInterval = 1,
                repeatIntervalTimeUnit = TimeUnit.DAYS
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15,
                    TimeUnit.MINUTES
                )
                .build()

            // With KEEP, calling schedule again, for example on every app start, leaves the
            // existing job and its timing in place instead of replacing it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )

            Log.d(TAG, "Certificate renewal worker scheduled")
        }

        /**
         * Cancel scheduled certificate renewal checks.
         */
        fun cancel(context: Context) {
            // This uses the same WORK_NAME as schedule, so it targets the job that schedule
            // enqueued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Certificate renewal worker cancelled")
        }
    }

    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "Checking certificate renewal")

            // Check if device is enrolled
            if (!enrollmentRepository.isEnrolled()) {
                Log.d(TAG, "Device not enrolled, skipping renewal check")
                // Returning success here ends this run without starting the backoff retry, and the
                // next check comes at the next daily interval.
                return Result.success()
            }

            // Check if renewal is needed
            if (!enrollmentRepository.needsCertificateRenewal()) {
                Log.d(TAG, "Certificate does not need renewal yet")
                return Result.success()
            }

            Log.d(TAG, "Certificate needs renewal, starting re-enrollment")

            // Perform re-enrollment to get new certificate
            when (val result = enrollmentRepository.enrollDevice()) {
                is EnrollmentRepository.EnrollmentResult.Success -> {
                    Log.d(TAG, "Certificate renewed successfully")
                    sendRenewalSuccessNotification()
                    Result.success()
                }
                is EnrollmentRepository.EnrollmentResult.Error -> {
                    // A failed re-enrollment retries with the 15-minute backoff instead of waiting
                    // for the next daily run.
                    Log.e(TAG, "Certificate renewal failed: ${result.message}")
                    sendRenewalFailureNotification(result.message)
                    // Retry with exponential backoff
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // This also catches errors thrown by isEnrolled and needsCertificateRenewal, which get
            // the same retry.
            Log.e(TAG, "Certificate renewal check failed", e)
            Result.retry()
        }
    }

    private fun sendRenewalSuccessNotification() {
        Log.d(TAG, "Certificate renewed successfully")
    }

    private fun sendRenewalFailureNotification(error: String) {
        Log.d(TAG, "Certificate renewal failed: $error")
    }
}
