/*
 * Static helpers that read the debug flag from the central manager bean and map resource paths to
 * their hashed names.
 */
package jetbrains.mps.webr.runtime.debug;

import jetbrains.mps.webr.runtime.uri.hash.HashFileNameUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;

/**
 * Debug mode of the application (centralManager's debugMode) and the names resources are served
 * under in the current mode.
 */
public class DebugFileUtil {
  private DebugFileUtil() {
  }

  public static boolean isDebug() {
    // Each check guards the next. Before the service locator is set up, or when the bean is
    // absent, this answers false instead of failing.
    return ServiceLocator.isInited() && ServiceLocator.beanDefined("centralManager") && ((CentralManager) ServiceLocator.getBean("centralManager")).isAppDebugMode();
  }

  /**
   * The path with the hash of the resource's content for the current mode.
   */
  public static String getDebugFile(String resourcePath) {
    return HashFileNameUtil.getHashPath(resourcePath, true);
  }
}
