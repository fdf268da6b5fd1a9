/*
 * Wizard error meaning that a default bundle is required. Its message is localized once when the
 * class loads and is also returned by getMessage, so every instance carries the same text.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class DefaultBundleException extends MasterException {
  private static String MESSAGE = ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("DefaultBundleException.Default_bundle_is_required", new Object[0]);

  public DefaultBundleException() {
    super(MESSAGE);
  }

  public String getMessage() {
    return MESSAGE;
  }
}
