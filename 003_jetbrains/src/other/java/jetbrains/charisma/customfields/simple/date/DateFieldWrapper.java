/*
 * Wraps an issue and a date custom field to read and write the field's Long value, through
 * CustomFieldWrapper's getFieldValue and setFieldValue. getValue and setValue pass straight
 * through. getPresentation and getString branch on whether the value is non-null.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class DateFieldWrapper extends CustomFieldWrapper<Entity, Long> {
  public DateFieldWrapper(Entity issue, Entity customField) {
    super(issue, customField);
  }

  public String getPresentation() {
    Long fieldValue = getFieldValue();
    // A non-null value prints as a short date in the default time zone. Null falls back to the
    // field's "nullValueText" property instead.
    return ((boolean) DateTimeOperations.compare(fieldValue, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) ? DateTimeOperations.print(DateTimeOperations.convert(fieldValue, DateTimeZone.getDefault()), DateTimeFormat.shortDate(), null) : PrimitiveAssociationSemantics.<String>get(field, "nullValueText", String.class, null));
  }

  @Override
  public String getString() {
    Long fieldValue = getFieldValue();
    // A non-null value gives the Long's decimal text, for example 1700000000000 gives
    // "1700000000000", which DateFieldType.createValueFromString parses back to the same Long.
    // Null gives null.
    return ((boolean) DateTimeOperations.compare(fieldValue, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) ? fieldValue.toString() : null);
  }

  public Long getValue() {
    return getFieldValue();
  }

  public void setValue(Long value) {
    setFieldValue(value);
  }
}
