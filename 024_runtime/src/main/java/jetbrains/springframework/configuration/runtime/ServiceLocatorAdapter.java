/*
 * Listener that can be configured as a bean with only its dependee names. onAfterInit has an empty
 * body, and setDependeeNames stores the given list itself, so the getter returns that same list.
 */
package jetbrains.springframework.configuration.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that does nothing after init; its dependee bean names are set from the XML
 * configuration and are empty by default.
 */
public class ServiceLocatorAdapter implements ServiceLocatorListener {
  private List<String> dependeeNames = new ArrayList<String>();

  public void onAfterInit() {
  }

  public List<String> getDependeeNames() {
    return dependeeNames;
  }

  public void setDependeeNames(List<String> dependeeNames) {
    this.dependeeNames = dependeeNames;
  }
}
