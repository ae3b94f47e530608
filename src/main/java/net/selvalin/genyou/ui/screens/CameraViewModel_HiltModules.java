/*
 * Makes CameraViewModel visible to Hilt's view model machinery. KeyModule contributes the class
 * name to the key set at activity-retained scope. BindsModule, in the view model component, binds
 * the injected CameraViewModel into the ViewModel map under that same string.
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

public final class CameraViewModel_HiltModules {
  private CameraViewModel_HiltModules() {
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
      // Kept identical to the StringKey on BindsModule.binds, since a name in the key set is
      // resolved through that map.
      return "net.selvalin.genyou.ui.screens.CameraViewModel";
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
    @StringKey("net.selvalin.genyou.ui.screens.CameraViewModel")
    public abstract ViewModel binds(CameraViewModel vm);
  }
}
