// Stand-in for the entity store library: settings of a key-value environment.
package jetbrains.exodus.env;

public class EnvironmentConfig {
  private volatile boolean gcEnabled = true;

  public boolean isGcEnabled() {
    return gcEnabled;
  }

  public void setGcEnabled(boolean gcEnabled) {
    this.gcEnabled = gcEnabled;
  }
}
