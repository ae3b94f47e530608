/*
 * Supplies CameraViewModel instances to Dagger from two providers, one for a CameraManager and one
 * for a PhotoRepository. get() resolves both and hands them to newInstance. The static create and
 * newInstance entry points let callers build either the factory or the view model directly.
 */
package net.selvalin.genyou.ui.screens;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.selvalin.genyou.camera.CameraManager;
import net.selvalin.genyou.data.repository.PhotoRepository;

public final class CameraViewModel_Factory implements Factory<CameraViewModel> {
  private final Provider<CameraManager> cameraManagerProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  public CameraViewModel_Factory(Provider<CameraManager> cameraManagerProvider,
      Provider<PhotoRepository> photoRepositoryProvider) {
    this.cameraManagerProvider = cameraManagerProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
  }

  @Override
  public CameraViewModel get() {
    // Resolves the providers in constructor order, camera manager first and photo repository
    // second, and builds a new view model each time a view model is requested.
    return newInstance(cameraManagerProvider.get(), photoRepositoryProvider.get());
  }

  public static CameraViewModel_Factory create(Provider<CameraManager> cameraManagerProvider,
      Provider<PhotoRepository> photoRepositoryProvider) {
    return new CameraViewModel_Factory(cameraManagerProvider, photoRepositoryProvider);
  }

  public static CameraViewModel newInstance(CameraManager cameraManager,
      PhotoRepository photoRepository) {
    // Argument order has to follow the CameraViewModel constructor.
    return new CameraViewModel(cameraManager, photoRepository);
  }
}
