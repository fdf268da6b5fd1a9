/*
 * Looks up the centralManager bean on every call; isDebugMode reads its debug flag.
 */
package jetbrains.mps.webr.runtime.util;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;

/**
 * Static access to the application's central manager bean.
 */
public class ApplicationManager {

  private ApplicationManager() {
  }

  public static CentralManager getManager() {
    // The lookup happens each time, so a replaced bean is picked up.
    return (CentralManager) ServiceLocator.getBean("centralManager");
  }

  public static boolean isDebugMode() {
    return getManager().isAppDebugMode();
  }
}
