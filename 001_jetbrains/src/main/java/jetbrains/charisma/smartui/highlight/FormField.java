/*
 * Converts a form string to an int, turning any parse failure, including null or non-numeric
 * input, into a localized integer-expected logic exception.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class FormField {

  public static int toInt(String value) {
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      throw new LocalizedLogicException(new LocalizationObject("FormField.Integer_value_expected"));
    }
  }
}
