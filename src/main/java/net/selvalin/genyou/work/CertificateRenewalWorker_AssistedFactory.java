/*
 * Assisted factory type for CertificateRenewalWorker; its context and parameters arrive at run
 * time.
 */
package net.selvalin.genyou.work;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface CertificateRenewalWorker_AssistedFactory extends WorkerAssistedFactory<CertificateRenewalWorker> {
}
