/*
 * Registers NavigationViewModel with Hilt's view model lookup through two Dagger modules.
 * KeyModule adds the class name to the key set in the activity-retained component. BindsModule
 * maps the same name to the injected NavigationViewModel in the view model component, so both
 * strings have to stay identical.
 */
package net.selvalin.genyou.ui.navigation;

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

public final class NavigationViewModel_HiltModules {
  private NavigationViewModel_HiltModules() {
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
      // Must match the StringKey on BindsModule.binds character for character, because the key set
      // and the map are looked up by this one name.
      return "net.selvalin.genyou.ui.navigation.NavigationViewModel";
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
    @StringKey("net.selvalin.genyou.ui.navigation.NavigationViewModel")
    public abstract ViewModel binds(NavigationViewModel vm);
  }
}
