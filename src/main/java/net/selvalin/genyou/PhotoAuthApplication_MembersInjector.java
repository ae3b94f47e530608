/*
 * Fills PhotoAuthApplication's workerFactory field: injectMembers pulls a HiltWorkerFactory from
 * the provider on each call and passes it to the static injectWorkerFactory, which writes the
 * field and can also be called directly with a ready instance.
 */
package net.selvalin.genyou;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PhotoAuthApplication_MembersInjector implements MembersInjector<PhotoAuthApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public PhotoAuthApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<PhotoAuthApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new PhotoAuthApplication_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(PhotoAuthApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectWorkerFactory(PhotoAuthApplication instance,
      HiltWorkerFactory workerFactory) {
    // Plain field write from another class, so workerFactory cannot be private; no null check is
    // made.
    instance.workerFactory = workerFactory;
  }
}
