/*
 * Turns a stored date field value into text. The PRIMITIVE_NO_LOCALIZATION, PRIMITIVE and API
 * levels go to the base renderer. Every other level formats the value with the current user's
 * chosen date format, the localizer's locale and the user's time zone.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormatter;

public class DateFieldValueRenderer extends FieldValueRenderer<Long> {
  private final DateFieldFormatter formatter;

  public DateFieldValueRenderer(String emptyValueText, DateFieldFormatter formatter) {
    super(emptyValueText);
    this.formatter = formatter;
  }

  protected String renderValue(Long value, DetalizationLevel detalizationLevel) {
    switch (detalizationLevel) {
      case PRIMITIVE_NO_LOCALIZATION:
        return super.renderValue(value, detalizationLevel);
      case PRIMITIVE:
        return super.renderValue(value, detalizationLevel);
      case API:
        return super.renderValue(value, detalizationLevel);
      default:
        return print(value);
    }
  }

  /**
   * The user's format id goes through getFormatterForName, so an empty or unknown id prints with
   * the default pattern. Joda reads the long value as milliseconds since the epoch.
   */
  private String print(Long value) {
    DateTimeFormatter fmt = formatter.getFormatterForName(
      ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDateFieldFormat(CurrentUserResidence.getResident()));
    return fmt.withLocale(((Localizer) ServiceLocator.getBean("localizer")).getLocale()).withZone(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())).print(value);
  }
}
