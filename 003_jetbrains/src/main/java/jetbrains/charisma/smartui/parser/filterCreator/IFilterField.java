/*
 * Describes a filter value that can be suggested, grouped under a field, turned into a set of
 * issues (alone or as a range up to another bound), and tested against a single issue, with flags
 * for user dependence and expiry.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;

public interface IFilterField<E> extends Suggestable {
  BaseField getFilterGroup(BaseField category);

  E getFilterValue();

  String getName();

  Iterable<Entity> filter(PredefinedField category, Context context, Entity me);

  Iterable<Entity> rangeTo(IFilterField rightBound, PredefinedField category, Context context, Entity me);

  boolean matchesIssue(Entity issue, PredefinedField category, Context context, Entity me);

  boolean isUserDependant();

  boolean isExpired();
}
