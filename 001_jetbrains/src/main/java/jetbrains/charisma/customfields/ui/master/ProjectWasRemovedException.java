/*
 * Signals that the project being configured has been deleted, carrying a localized message taken
 * from the "localizer" bean.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ProjectWasRemovedException extends MasterException {
  public ProjectWasRemovedException() {
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectWasRemovedException.Project_was_removed"));
  }
}
