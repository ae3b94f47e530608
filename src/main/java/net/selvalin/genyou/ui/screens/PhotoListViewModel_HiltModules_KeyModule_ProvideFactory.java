/*
 * Wraps the PhotoListViewModel key string in a Dagger Factory. get() delegates to the static
 * provide, which calls KeyModule.provide and null-checks the result.
 */
package net.selvalin.genyou.ui.screens;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PhotoListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static PhotoListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Hands out a single stateless instance, created lazily when InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(PhotoListViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final PhotoListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhotoListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
