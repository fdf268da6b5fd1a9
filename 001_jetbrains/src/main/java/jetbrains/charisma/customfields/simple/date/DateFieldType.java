/*
 * Custom field type for dates whose values are Long numbers. The formatter is injected through
 * setFormatter and shared with the value renderer and the format chooser. Strings are parsed as
 * base-10 longs, and filter keywords are installed through ParserDateField.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DateFieldType extends SimpleComparableCustomFieldType<Long> {

  private DateFieldFormatter myFormatter;

  /**
   * Input that is not a number, such as "abc", yields null instead of throwing.
   */
  public Long createValueFromString(final String value) {
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public CustomFieldWrapper getFieldWrapper(final IssueContainer issue, final Entity field) {
    return new DateFieldWrapper(issue, field, this);
  }

  public String getValueType() {
    return "instant";
  }

  public Class getValueClass() {
    // Reports the primitive long class, not the Long wrapper.
    return Long.TYPE;
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserDateField>(this) {
      @Override
      protected ParserDateField toField(final Entity project) {
        return new ParserDateField(project);
      }
    };
  }

  public DateFieldValueRenderer getValueRenderer(String emptyValueText) {
    return new DateFieldValueRenderer(emptyValueText, getFormatter());
  }

  /**
   * && binds tighter than ||, so the super check must pass, and then the value must either be a
   * Long or be null on a project custom field that has canBeEmpty set. A null value on a field
   * without canBeEmpty is refused.
   */
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    return super.canSetValue(issue, prototype, value) &&
      (value == null && (Boolean) PrimitiveAssociationSemantics.get(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "canBeEmpty", Boolean.class, null) || value instanceof Long);
  }

  public DateFieldFormatter getFormatter() {
    return myFormatter;
  }

  public void setFormatter(DateFieldFormatter formatter) {
    myFormatter = formatter;
  }

}
