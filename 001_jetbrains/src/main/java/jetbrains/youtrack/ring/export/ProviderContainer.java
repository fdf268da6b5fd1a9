/*
 * Holds the list of provider factories. setFactories stores the list as given and getFactories
 * returns that same reference.
 */
package jetbrains.youtrack.ring.export;

import java.util.List;

public class ProviderContainer {
  private List<ProviderFactory> myFactories;

  public List<ProviderFactory> getFactories() {
    return myFactories;
  }

  public void setFactories(List<ProviderFactory> value) {
    myFactories = value;
  }
}
