/*
 * Contract for values of predefined query fields: whether a value applies to a field in a given
 * context, activity and set of projects, which issues it selects, and whether one issue matches
 * it.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;

/**
 * A value that can stand after a predefined field in a query, e.g. a tag after "tag:".
 */
public interface PredefinedFieldValue {
  boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field);

  /**
   * The issues whose field has this value.
   */
  Iterable<Entity> filter(PredefinedField field, Context context, Entity me);

  Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me);
}
