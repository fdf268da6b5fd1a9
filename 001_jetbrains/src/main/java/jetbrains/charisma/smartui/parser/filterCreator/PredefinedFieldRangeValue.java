package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;

/**
 * A field value that limits issues to a range. Unlike the plain filter calls, these also take a
 * second field value and the entity passed as me.
 */
public interface PredefinedFieldRangeValue extends PredefinedFieldValue {

  /**
   * Returns the range of issues allowed for the given field.
   *
   * @param field field used in filter
   * @param context filter context
   */
  Iterable<Entity> getIssueRange(PredefinedField field, IFieldValue other, Context context, Entity me);

  /**
   * Tells whether the issue lies in the range of the given field.
   *
   * @param issue issue that is to be filtered
   * @param field given filter field
   * @param context filter context
   */
  Boolean matchesIssueRange(Entity issue, PredefinedField field, IFieldValue other, Context context, Entity me);
}
