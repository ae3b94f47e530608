/*
 * Supplies PhotoListViewModel instances to Dagger. It holds a PhotoRepository provider, and each
 * get() resolves it and passes the repository to newInstance, which calls the constructor.
 */
package net.selvalin.genyou.ui.screens;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.selvalin.genyou.data.repository.PhotoRepository;

public final class PhotoListViewModel_Factory implements Factory<PhotoListViewModel> {
  private final Provider<PhotoRepository> photoRepositoryProvider;

  public PhotoListViewModel_Factory(Provider<PhotoRepository> photoRepositoryProvider) {
    this.photoRepositoryProvider = photoRepositoryProvider;
  }

  @Override
  public PhotoListViewModel get() {
    // Produces a new view model per call. Repository sharing follows the provider's binding.
    return newInstance(photoRepositoryProvider.get());
  }

  public static PhotoListViewModel_Factory create(
      Provider<PhotoRepository> photoRepositoryProvider) {
    return new PhotoListViewModel_Factory(photoRepositoryProvider);
  }

  public static PhotoListViewModel newInstance(PhotoRepository photoRepository) {
    return new PhotoListViewModel(photoRepository);
  }
}
