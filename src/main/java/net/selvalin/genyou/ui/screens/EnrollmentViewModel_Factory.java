/*
 * Supplies EnrollmentViewModel instances to Dagger. It stores providers for an
 * EnrollmentRepository and a SecureStorage. get() resolves both and passes them to newInstance.
 * The view model therefore receives whatever instances those bindings yield at the moment of each
 * request.
 */
package net.selvalin.genyou.ui.screens;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.selvalin.genyou.data.local.SecureStorage;
import net.selvalin.genyou.data.repository.EnrollmentRepository;

public final class EnrollmentViewModel_Factory implements Factory<EnrollmentViewModel> {
  private final Provider<EnrollmentRepository> enrollmentRepositoryProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public EnrollmentViewModel_Factory(Provider<EnrollmentRepository> enrollmentRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.enrollmentRepositoryProvider = enrollmentRepositoryProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public EnrollmentViewModel get() {
    // Both providers are queried on every call, so each view model gets dependencies resolved at
    // the time it is built.
    return newInstance(enrollmentRepositoryProvider.get(), secureStorageProvider.get());
  }

  public static EnrollmentViewModel_Factory create(
      Provider<EnrollmentRepository> enrollmentRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new EnrollmentViewModel_Factory(enrollmentRepositoryProvider, secureStorageProvider);
  }

  public static EnrollmentViewModel newInstance(EnrollmentRepository enrollmentRepository,
      SecureStorage secureStorage) {
    // Repository comes first and storage second, matching the EnrollmentViewModel constructor.
    return new EnrollmentViewModel(enrollmentRepository, secureStorage);
  }
}
