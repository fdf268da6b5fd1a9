/*
 * Provides the editing wrapper for a multi-group field on an issue container. Any user group may
 * be chosen, and a new value is written only when it differs from the current one.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Iterable<Entity>> {

  public MultiGroupFieldWrapper(IssueContainer issueContainer, Entity field, CustomFieldType type) {
    super(issueContainer, field, type);
  }

  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.queryGetAll("UserGroup");
  }

  public Iterable<Entity> getValue() {
    return ((Iterable<Entity>)(getFieldValue()));
  }

  /**
   * Empty input clears the field; otherwise the value is written only if some current group is
   * missing from it or the counts differ. Current {A, B} with new {A, C} leaves B excluded, so the
   * value is written. Current {A} with new {A, B} differs in size, so it is written too. New {B,
   * A} for current {A, B} is skipped.
   */
  public void setValue(Iterable<Entity> value) {
    if (QueryOperations.isEmpty(value)) {
      setFieldValue(null);
    } else {
      Iterable<Entity> userGroups = ((Iterable<Entity>)(getFieldValue()));
      if (!(QueryOperations.isEmpty(QueryOperations.exclude(userGroups, value))) || QueryOperations.getSize(value) != QueryOperations.getSize(userGroups)) {
        setFieldValue(value);
      }
    }
  }

}
