package jetbrains.springframework.configuration.runtime;

import java.util.List;

/**
 * Notified after the {@link ServiceLocator} has been initialized, in dependency order.
 */
public interface ServiceLocatorListener {
  void onAfterInit();

  /**
   * Bean names of listeners that must run first. This must not return null, because callers
   * iterate over it and pass it to containsAll.
   */
  List<String> getDependeeNames();
}
