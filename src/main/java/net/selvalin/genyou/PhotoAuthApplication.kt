package net.selvalin.genyou

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import javax.inject.Inject
import net.selvalin.genyou.work.CertificateRenewalWorker

/**
 * Application: Hilt's root component, WorkManager with the Hilt worker factory, and the daily
 * certificate renewal check.
 */
class PhotoAuthApplication : Hilt_PhotoAuthApplication(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        super.onCreate()
        CertificateRenewalWorker.schedule(this)
    }
}
