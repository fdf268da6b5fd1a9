/*
 * Localized parse error for period values that also carries a tip string. The tip is set once in
 * the constructor and read back through getTip.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class PeriodParseException extends LocalizedLogicException {

  private String myTip;

  public PeriodParseException(LocalizationObject id, String tip) {
    super(id);
    setTip(tip);
  }

  public String getTip() {
    return myTip;
  }

  private void setTip(String value) {
    myTip = value;
  }
}
