/*
 * Wraps a simple custom field for an issue. The only addition to the base wrapper is that it reads
 * the empty-value text from the field entity's "nullValueText" property.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleCustomFieldWrapper<V> extends CustomFieldWrapper<Entity, V> {

  protected SimpleCustomFieldWrapper(IssueContainer issue, Entity field, CustomFieldType type) {
    super(issue, field, type);
  }

  @Override
  @NotNull
  public String getEmptyElementText() {
    // The text is stored per field, so two fields of the same type can show different
    // placeholders.
    return (String) PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
  }

}
