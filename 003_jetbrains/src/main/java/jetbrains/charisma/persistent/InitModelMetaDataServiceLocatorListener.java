/*
 * Runs after the service locator finishes initialising and calls DnqUtils.initModelMetaData with
 * true.
 */
package jetbrains.charisma.persistent;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class InitModelMetaDataServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    DnqUtils.initModelMetaData(true);
  }
}
