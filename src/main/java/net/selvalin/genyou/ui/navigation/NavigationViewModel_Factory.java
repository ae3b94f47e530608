/*
 * Supplies NavigationViewModel instances to Dagger. The factory keeps an EnrollmentRepository
 * provider, and each get() call takes a repository from it and passes it to newInstance, which
 * runs the view model constructor.
 */
package net.selvalin.genyou.ui.navigation;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.selvalin.genyou.data.repository.EnrollmentRepository;

public final class NavigationViewModel_Factory implements Factory<NavigationViewModel> {
  private final Provider<EnrollmentRepository> enrollmentRepositoryProvider;

  public NavigationViewModel_Factory(
      Provider<EnrollmentRepository> enrollmentRepositoryProvider) {
    this.enrollmentRepositoryProvider = enrollmentRepositoryProvider;
  }

  @Override
  public NavigationViewModel get() {
    // Builds a new view model on every call. Whether callers share one repository depends on how
    // that provider is bound.
    return newInstance(enrollmentRepositoryProvider.get());
  }

  public static NavigationViewModel_Factory create(
      Provider<EnrollmentRepository> enrollmentRepositoryProvider) {
    return new NavigationViewModel_Factory(enrollmentRepositoryProvider);
  }

  /**
   * Lets callers that already hold a repository build the view model without going through a
   * provider.
   */
  public static NavigationViewModel newInstance(EnrollmentRepository enrollmentRepository) {
    return new NavigationViewModel(enrollmentRepository);
  }
}
