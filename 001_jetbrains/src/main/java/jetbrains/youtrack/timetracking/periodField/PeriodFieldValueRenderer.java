/*
 * Turns periods into text at a chosen detail level, and text or stored minutes back into periods,
 * always through the workTimeSettings bean.
 */
package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public class PeriodFieldValueRenderer extends FieldValueRenderer<Period> {
  public PeriodFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  @Override
  protected String renderValue(Period value, DetalizationLevel level) {
    // Null renders as the configured null text whatever the level.
    if (value == null) {
      return nullValueText;
    }
    Entity wts = (Entity) ServiceLocator.getBean("workTimeSettings");
    // The API level gives the raw minute count, so a period worth 90 minutes prints "90"; the
    // no-localization level uses the default-locale formatter, and every other level uses the
    // localized one.
    if (level == DetalizationLevel.API) {
      return Integer.toString(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(wts, "WorkTimeSettings")).getMinutes(value, wts));
    }
    if (level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) {
      return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(wts, "WorkTimeSettings")).getPeriodFormatterForDefaultLocale(wts).print(value);
    }
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(wts, "WorkTimeSettings")).getPeriodFormatter(wts).print(value);
  }

  public Period getValue(String value) {
    // Null, empty text and the null text itself all parse to null, so a rendered null value parses
    // back to null.
    if (value == null || value.length() == 0 || value.equals(nullValueText)) {
      return null;
    }
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).parse(value, (Entity) ServiceLocator.getBean("workTimeSettings"));
  }

  public String renderPeriod(Integer periodInMinutes) {
    Entity wts = (Entity) ServiceLocator.getBean("workTimeSettings");
    // Converts stored minutes to a period, leaving null as null; getPresentation then renders it,
    // so null minutes show the null text.
    Period value = periodInMinutes == null ? null : ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(wts, "WorkTimeSettings")).getPeriod(periodInMinutes.intValue(), wts);
    return getPresentation(value);
  }

}
