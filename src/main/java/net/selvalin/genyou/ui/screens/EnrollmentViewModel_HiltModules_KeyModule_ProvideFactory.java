/*
 * Wraps the EnrollmentViewModel key string in a Dagger Factory. get() and the static provide both
 * end in KeyModule.provide, and the result is null-checked.
 */
package net.selvalin.genyou.ui.screens;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory has no state, so one shared instance is created lazily when InstanceHolder first
    // loads.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(EnrollmentViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
