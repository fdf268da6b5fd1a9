/*
 * Stores and reads a date custom field on an issue as a Long millisecond value, with display text
 * taken from the field's value renderer. Reads return the stored value unchanged. Writes move any
 * non-null value to midnight GMT of its day before saving, so every stored date sits on a day
 * boundary.
 */
package jetbrains.charisma.customfields.simple.date;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public class DateFieldWrapper extends SimpleCustomFieldWrapper<Long> {

  public DateFieldWrapper(IssueContainer container, Entity field, DateFieldType type) {
    super(container, field, type);
  }

  public String getValuePresentaion(Long date) {
    return getValueRenderer().getPresentation(date);
  }

  @Override
  public Long getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(final Long value) {
    Long res = value;
    // Truncate to the start of the day in GMT
    if (DateTimeOperations.compare(res, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      // The zone is fixed to GMT, so the day boundary does not follow the server zone; for
      // example, 36,000,000 ms (10:00 GMT on day zero) becomes 0.
      DateTime datetime = DateTimeOperations.convert(res, DateTimeZone.forID("GMT"));
      datetime = DateTimeOperations.with(datetime, DateTimeFieldType.hourOfDay(), 0);
      datetime = DateTimeOperations.with(datetime, DateTimeFieldType.minuteOfHour(), 0);
      datetime = DateTimeOperations.with(datetime, DateTimeFieldType.secondOfMinute(), 0);
      datetime = DateTimeOperations.with(datetime, DateTimeFieldType.millisOfSecond(), 0);
      res = DateTimeOperations.convert(datetime);
    }

    setFieldValue(res);
  }
}
