/*
 * Callback contract with a start hook and a stop hook, run for each registered listener.
 */
package jetbrains.charisma.plugins;

public interface AppLifecycleListener {
  public void start();

  public void stop();
}
