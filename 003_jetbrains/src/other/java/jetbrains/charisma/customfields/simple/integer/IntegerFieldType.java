/*
 * Integer kind of simple custom field: it parses text into values, wraps issue and field pairs as
 * IntegerFieldWrapper, and registers query keywords through ParserIntegerField.
 */
package jetbrains.charisma.customfields.simple.integer;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;

public class IntegerFieldType extends SimpleCustomFieldType<Integer> {
  @Override
  public Object createValueFromString(String value) {
    // Any text Integer cannot parse gives null instead of an exception: "12" gives 12, while
    // "abc", "1.5", null or "3000000000" (above the int range) all give null.
    try {
      return new Integer(value);
    }
    catch (NumberFormatException ignore) {
      return null;
    }
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(final Entity issue, final Entity field) {
    return new IntegerFieldWrapper(issue, field);
  }

  public void install(final KeyWordBundle bundle) {
    CustomFieldKeyWordInstaller<ParserIntegerField> cfki = new CustomFieldKeyWordInstaller<ParserIntegerField>(bundle, this) {
      @Override
      protected ParserIntegerField toField(Entity e) {
        return new ParserIntegerField(e);
      }
    };
    cfki.installAndListen();
  }
}
