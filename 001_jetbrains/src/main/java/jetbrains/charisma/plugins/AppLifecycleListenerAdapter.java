/*
 * No-op implementation of both hooks, so a subclass overrides only the hook it needs.
 */
package jetbrains.charisma.plugins;

public class AppLifecycleListenerAdapter implements AppLifecycleListener {
  public AppLifecycleListenerAdapter() {
  }

  public void start() {
  }

  public void stop() {
  }
}
