/*
 * Holds the list of provider factories set through setFactories.
 */
package jetbrains.youtrack.jetpass.export;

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
