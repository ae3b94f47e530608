/*
 * Registers PhotoListViewModel with Hilt using two modules. KeyModule puts the class name into the
 * key set in the activity-retained component. BindsModule binds the injected PhotoListViewModel
 * into the ViewModel map, in the view model component, under that identical name.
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

public final class PhotoListViewModel_HiltModules {
  private PhotoListViewModel_HiltModules() {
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
      // Has to match the StringKey on BindsModule.binds exactly, since lookup pairs the key set
      // entry with the map entry by this string.
      return "net.selvalin.genyou.ui.screens.PhotoListViewModel";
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
    @StringKey("net.selvalin.genyou.ui.screens.PhotoListViewModel")
    public abstract ViewModel binds(PhotoListViewModel vm);
  }
}
