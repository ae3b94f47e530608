/*
 * Hook through which the activity component injects MainActivity's members.
 */
package net.selvalin.genyou;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
