/*
 * Connects EnrollmentViewModel to Hilt's lookup with two modules installed in different
 * components. KeyModule adds the class-name string to the key set at activity-retained scope.
 * BindsModule maps the same string to the injected EnrollmentViewModel inside the view model
 * component.
 */
package net.selvalin.genyou.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class EnrollmentViewModel_HiltModules {
  private EnrollmentViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Must stay equal to the StringKey on BindsModule.binds, because both sides are matched by
      // this exact name.
      return "net.selvalin.genyou.ui.screens.EnrollmentViewModel";
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("net.selvalin.genyou.ui.screens.EnrollmentViewModel")
    public abstract ViewModel binds(EnrollmentViewModel vm);
  }
}
