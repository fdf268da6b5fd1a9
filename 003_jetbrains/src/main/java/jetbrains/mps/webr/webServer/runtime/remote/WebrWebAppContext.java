/*
 * Jetty web app context that appends a WebrSolutionConfiguration for the given classpath after the
 * standard configurations are loaded.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mortbay.jetty.webapp.Configuration;
import org.mortbay.jetty.webapp.WebAppContext;

public class WebrWebAppContext extends WebAppContext {

  private List<String> classpath;
  /**
   * While non-null, overrides isRunning; null defers to Jetty's own state.
   */
  private Boolean myIsRunning;

  public WebrWebAppContext(List<String> classpath) {
    this.classpath = classpath;
  }

  public void loadConfigurations() throws Exception {
    super.loadConfigurations();
    List<Configuration> configurations = new ArrayList<Configuration>(Arrays.asList(getConfigurations()));

    configurations.add(new WebrSolutionConfiguration(classpath));
    // report "not running" while the configurations are replaced
    myIsRunning = false;
    // Here the superclass sees isRunning as false, so it accepts the new configuration list during
    // startup.
    super.setConfigurations(configurations.toArray(new Configuration[configurations.size()]));
    // Cleared at once so isRunning reports Jetty's real state again.
    myIsRunning = null;
  }

  public boolean isRunning() {
    return myIsRunning == null ? super.isRunning() : myIsRunning;
  }
}
