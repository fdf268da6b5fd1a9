/*
 * Wraps a NamedDatePeriod as a date-period field value and offers a static lookup that hands the
 * period's name, the DATE_PERIOD tree key and the period itself to the inherited findKeyWord
 * helper.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NamedDatePeriodFieldValue extends DatePeriodFieldValue<NamedDatePeriod> {
  NamedDatePeriodFieldValue(NamedDatePeriod value) {
    super(value);
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull NamedDatePeriod value) {
    // The key string and the name passed here are the same ones NamedDatePeriodInstaller adds
    // under.
    return findKeyWord(keyWordBundle, NamedDatePeriodFieldValue.class, value.getName(null), "DATE_PERIOD", value);
  }
}
