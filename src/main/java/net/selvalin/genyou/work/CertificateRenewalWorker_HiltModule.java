/*
 * Adds the CertificateRenewalWorker assisted factory to an app-wide map of worker factories, keyed
 * by the worker's class name.
 */
package net.selvalin.genyou.work;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
@InstallIn(SingletonComponent.class)
public interface CertificateRenewalWorker_HiltModule {
  /**
   * The StringKey has to equal the worker's fully qualified class name for lookup by name to find
   * this factory.
   */
  @Binds
  @IntoMap
  @StringKey("net.selvalin.genyou.work.CertificateRenewalWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      CertificateRenewalWorker_AssistedFactory factory);
}
