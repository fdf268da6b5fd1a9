/*
 * Looks up action factories by controller name, ignoring case. The injected list becomes a
 * name-to-factory map on the first lookup, and that map is reused from then on, so
 * setActionFactories must run before any lookup.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.StringUtils;

public class ActionFactoryContainer {
  private List<ActionFactory> actionFactories;
  /**
   * Volatile so the double-checked build in getActionFactories hands other threads a fully filled
   * map.
   */
  private volatile Map<String, ActionFactory> actionFactoriesMap;

  public void setActionFactories(List<ActionFactory> actionFactories) {
    this.actionFactories = actionFactories;
  }

  public boolean containsFactory(String controllerName) {
    String name = getNormalizedName(controllerName);
    return getActionFactories().containsKey(name);
  }

  public ActionFactory getFactory(String controllerName) {
    String name = getNormalizedName(controllerName);
    return getActionFactories().get(name);
  }

  private Map<String, ActionFactory> getActionFactories() {
    if (actionFactoriesMap == null) {
      synchronized (this) {
        if (actionFactoriesMap == null) {
          Map<String, ActionFactory> map = MapSequence.fromMap(new HashMap<String, ActionFactory>());
          for (ActionFactory actionFactory : ListSequence.fromList(actionFactories)) {
            String controllerName = actionFactory.getControllerName();
            // Factories with a null or empty name are skipped. If two names are equal after
            // lowercasing, the later factory in the list wins, so "Issues" replaces "issues".
            if (StringUtils.isNotEmpty(controllerName)) {
              map.put(getNormalizedName(controllerName), actionFactory);
            }
          }
          actionFactoriesMap = map;
        }
      }
    }
    return actionFactoriesMap;
  }

  /**
   * Lowercasing makes "Home" and "HOME" both match the key "home"; null passes through unchanged.
   */
  private static String getNormalizedName(String name) {
    return name != null ? name.toLowerCase() : null;
  }

}
