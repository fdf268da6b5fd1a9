/*
 * Base for converters that read a float value and store it as a period. Subclasses supply the
 * minute count, and getNewValue turns it into a period through the work-time settings.
 */
package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public abstract class FloatToPeriodConverter extends SimpleTypeConverter {
  protected Period getNewValue(Object value) {
    Integer minutes = getValueInMinutes((Float) value);
    // A negative count yields no value, while zero still becomes a period.
    if (minutes < 0) {
      return null;
    }
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriod(minutes, (Entity) ServiceLocator.getBean("workTimeSettings"));
  }

  protected abstract Integer getValueInMinutes(Float value);
}
