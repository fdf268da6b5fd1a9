/*
 * Wraps a Period as a keyword value for commands and search: its display text comes from the
 * period field type's renderer and its description is a localized label with a fixed 0 as the last
 * superclass argument.
 */
package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.customfields.simple.common.SimpleIssueFieldValue;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;

public class PeriodFieldValue extends SimpleIssueFieldValue<Period> implements ICommandExecutorFactory {
  public PeriodFieldValue(Period value) {
    // createStringFromValue takes a non-null period, so this constructor expects one.
    super(value, ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).createStringFromValue(value), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PeriodFieldValue.time_period", new Object[]{}), 0);
  }

  @Override
  @Nullable
  public BaseField getAloneField() {
    // May be null, as annotated.
    return ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getAloneCustomField();
  }

}
