/*
 * Builds CertificateRenewalWorker instances by combining a context and worker parameters supplied
 * per call with an EnrollmentRepository taken from a provider. It is not a Dagger Factory because
 * get needs those two run-time arguments. The assisted-factory Impl reaches it through get.
 */
package net.selvalin.genyou.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import net.selvalin.genyou.data.repository.EnrollmentRepository;

public final class CertificateRenewalWorker_Factory {
  private final Provider<EnrollmentRepository> enrollmentRepositoryProvider;

  public CertificateRenewalWorker_Factory(
      Provider<EnrollmentRepository> enrollmentRepositoryProvider) {
    this.enrollmentRepositoryProvider = enrollmentRepositoryProvider;
  }

  public CertificateRenewalWorker get(Context appContext, WorkerParameters workerParams) {
    // The repository is fetched from the provider on each call, and the other two arguments pass
    // through unchanged.
    return newInstance(appContext, workerParams, enrollmentRepositoryProvider.get());
  }

  public static CertificateRenewalWorker_Factory create(
      Provider<EnrollmentRepository> enrollmentRepositoryProvider) {
    return new CertificateRenewalWorker_Factory(enrollmentRepositoryProvider);
  }

  public static CertificateRenewalWorker newInstance(Context appContext, WorkerParameters workerParams,
      EnrollmentRepository enrollmentRepository) {
    // Argument order follows the worker constructor: context, parameters, then repository.
    return new CertificateRenewalWorker(appContext, workerParams, enrollmentRepository);
  }
}
