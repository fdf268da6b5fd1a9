/*
 * Does nothing at construction; all start-up work runs inside YouTrackInit.init(), called on each
 * onAfterInit notification.
 */
package jetbrains.charisma.main;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

/**
 * Runs the application start-up once the service locator is ready. Declared with local scope, so
 * it is fired by ServiceLocator.fireLocalAfterInit() during servlet init.
 */
public class YouTrackInitListener extends ServiceLocatorAdapter {

  public void onAfterInit() {
    YouTrackInit.init();
  }
}
