/*
 * Hook through which the singleton component injects PhotoAuthApplication's members.
 */
package net.selvalin.genyou;

public interface PhotoAuthApplication_GeneratedInjector {
  void injectPhotoAuthApplication(PhotoAuthApplication photoAuthApplication);
}
