/*
 * Supplies VerificationManager instances to Dagger. It keeps a CertificateManager provider, and
 * each get() resolves it and passes the result to newInstance, which runs the constructor.
 */
package net.selvalin.genyou.verification;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.selvalin.genyou.crypto.CertificateManager;

public final class VerificationManager_Factory implements Factory<VerificationManager> {
  private final Provider<CertificateManager> certificateManagerProvider;

  public VerificationManager_Factory(Provider<CertificateManager> certificateManagerProvider) {
    this.certificateManagerProvider = certificateManagerProvider;
  }

  @Override
  public VerificationManager get() {
    // Creates a new VerificationManager each call. Any sharing of the CertificateManager depends
    // on its binding.
    return newInstance(certificateManagerProvider.get());
  }

  public static VerificationManager_Factory create(
      Provider<CertificateManager> certificateManagerProvider) {
    return new VerificationManager_Factory(certificateManagerProvider);
  }

  public static VerificationManager newInstance(CertificateManager certificateManager) {
    return new VerificationManager(certificateManager);
  }
}
