/*
 * Sets up the application's singleton dependency component and injects the application from it.
 * The manager is given a supplier that builds the component with the application as context.
 * onCreate injects before calling super, so a subclass that calls super.onCreate first has its
 * injected fields ready.
 */
package net.selvalin.genyou;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What the Hilt Gradle plugin would generate: builds the singleton component and injects the
 * application from it in onCreate.
 */
public abstract class Hilt_PhotoAuthApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // Builds the component from the application itself, so singletons receive it as their
      // application context.
      return DaggerPhotoAuthApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PhotoAuthApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag makes injection run once even if onCreate or this method is called again.
    if (!injected) {
      injected = true;
      ((PhotoAuthApplication_GeneratedInjector) generatedComponent()).injectPhotoAuthApplication(UnsafeCasts.<PhotoAuthApplication>unsafeCast(this));
    }
  }
}
