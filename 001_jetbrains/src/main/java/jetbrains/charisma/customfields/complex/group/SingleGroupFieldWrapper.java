/*
 * Wraps one issue's single-group custom field for editing. Every UserGroup is offered as a
 * possible value, and getValue and setValue go straight to the base class field-value accessors.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Entity> {
  public SingleGroupFieldWrapper(IssueContainer i, Entity field, CustomFieldType type) {
    super(i, field, type);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.queryGetAll("UserGroup");
  }

  @Override
  public Entity getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Entity value) {
    setFieldValue(value);
  }
}
