/*
 * Builds the inline editor for a date custom field: a date picker showing the formatted value, or
 * the field's empty text when no date is set. The picker is titled with the field name and carries
 * an optional onSave string taken from params.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.simple.date.DateFieldWrapper;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

public class DateCustomFieldEditor extends StatelessCustomFieldEditor<DateFieldWrapper> {
  @Override
  protected NameComponentTemplate getEditTemplate(DateFieldWrapper wrapper, @Nullable Map<String, Object> params) {
    String v;
    final Long value = wrapper.getValue();
    // The not-equal comparison with null at millisecond precision picks the formatted presentation
    // when a date is present.
    if (DateTimeOperations.compare(value, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      v = wrapper.getValuePresentaion(value);
    } else {
      v = wrapper.getEmptyElementText();
    }
    return DatePickerComponentTemplate.build(DatePickerComponentTemplate.DatePickerComponentBuilder.create()
        .value(v)
        .title(wrapper.getFieldNamePresentation())
        .onSave(params != null ? (String) params.get("onSave") : null));
  }
}
