/*
 * Implements the assisted worker factory by forwarding to CertificateRenewalWorker_Factory.
 * create(Context, WorkerParameters) passes the run-time arguments through to the delegate's get.
 * The static create wraps one Impl in a Provider for Dagger.
 */
package net.selvalin.genyou.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class CertificateRenewalWorker_AssistedFactory_Impl implements CertificateRenewalWorker_AssistedFactory {
  private final CertificateRenewalWorker_Factory delegateFactory;

  CertificateRenewalWorker_AssistedFactory_Impl(CertificateRenewalWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public CertificateRenewalWorker create(Context appContext, WorkerParameters params) {
    // The context and parameters come from the caller, and the delegate adds the injected
    // repository.
    return delegateFactory.get(appContext, params);
  }

  public static Provider<CertificateRenewalWorker_AssistedFactory> create(
      CertificateRenewalWorker_Factory delegateFactory) {
    // InstanceFactory returns this same Impl on every get, so one Impl serves all worker
    // creations.
    return InstanceFactory.create(new CertificateRenewalWorker_AssistedFactory_Impl(delegateFactory));
  }
}
