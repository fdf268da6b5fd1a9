/*
 * A ModificationStrategy whose applyFor does nothing and whose other answers are fixed. Its two
 * titles come from the localizer, finishing is never enabled, the start step is 0, every name
 * check fails, messages and aliases are empty strings, and the list of types to show is null.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class UncertainStrategy implements ModificationStrategy {
  public void applyFor(ModifiablePrototypeInfo info) throws MasterException {
  }

  public String getActionTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UncertainStrategy.Edit_custom_field", new Object[0]);
  }

  public String getActionName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UncertainStrategy.Save", new Object[0]);
  }

  public String getLastWarning() {
    return "";
  }

  /**
   * Returns false for every step number, so this strategy never lets the wizard finish.
   */
  public boolean isFinishEnable(int step) {
    return false;
  }

  public int getStartStep() {
    return 0;
  }

  /**
   * Rejects every localized name passed in, whatever its value.
   */
  public boolean isValidLocalizedName(String name) {
    return false;
  }

  public String getWrongLocalizedNameErrorMessage() {
    return "";
  }

  public String getWrongNameErrorMessage() {
    return "";
  }

  public boolean isValidName(String name) {
    return false;
  }

  public String getAliases() {
    return "";
  }

  /**
   * Returns null rather than an empty sequence, so callers iterating the result must handle null.
   */
  public Iterable<FieldTypeInfo> getTypesToShow() {
    return null;
  }
}
