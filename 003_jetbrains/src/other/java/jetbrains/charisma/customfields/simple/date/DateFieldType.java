/*
 * Defines the date custom-field type, whose values are Longs. It parses stored strings into Longs
 * and wraps an issue and field in a DateFieldWrapper. It also registers the field with the search
 * keyword bundle, turning each field entity into a ParserDateField.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;

public class DateFieldType extends SimpleCustomFieldType<Long> {
  public DateFieldType() {
  }

  public Object createValueFromString(String value) {
    try {
      // Only decimal integer text parses. Input such as "2024-01-01", an empty string or null
      // throws NumberFormatException, which is swallowed, so null is returned.
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
    }
    return null;
  }

  public CustomFieldWrapper getFieldWrapper(Entity issue, Entity field) {
    return new  DateFieldWrapper(issue, field);
  }

  @Override
  public void install(KeyWordBundle bundle) {
    CustomFieldKeyWordInstaller<ParserDateField> installer = new CustomFieldKeyWordInstaller<ParserDateField>(bundle, this) {
      @Override
      protected ParserDateField toField(Entity entity) {
        return new ParserDateField(entity);
      }
    };
    installer.installAndListen();
  }
}
