/*
 * Period parse error subtype that adds nothing, passing its localized message and tip straight to
 * PeriodParseException.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LimitArgumentException extends PeriodParseException {

  public LimitArgumentException(LocalizationObject id, String tip) {
    super(id, tip);
  }
}
