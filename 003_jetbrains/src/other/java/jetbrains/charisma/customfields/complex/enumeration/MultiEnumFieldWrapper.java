/*
 * Adapts a multi-value enumeration custom field of one issue to the CustomFieldWrapper contract.
 * The stored field value is read as an Iterable of value entities, shown as comma-joined text, and
 * written back only when cleared or changed.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiEnumFieldWrapper extends CustomFieldWrapper<Entity, Iterable<Entity>> {
  public MultiEnumFieldWrapper(Entity i, Entity c) {
    super(i, c);
  }

  /**
   * Values are joined with ", ", for example "Red, Green". With no values, the field's
   * nullValueText is shown.
   */
  public String getPresentation() {
    boolean firstValue = true;
    StringBuilder result = new StringBuilder();
    for (Entity cfv : Sequence.fromIterable((Iterable<Entity>) getFieldValue())) {
      if (!(firstValue)) {
        result.append(", ");
      }
      result.append(PrimitiveAssociationSemantics.<String>get(cfv, "value", String.class, null));
      firstValue = false;
    }
    // firstValue is still true only when the loop saw no values.
    if (firstValue) {
      result.append(PrimitiveAssociationSemantics.<String>get(field, "nullValueText", String.class, null));
    }
    return result.toString();
  }

  public Iterable<Entity> getValue() {
    return ((Iterable<Entity>) getFieldValue());
  }

  public void setValue(Iterable<Entity> value) {
    // only store the new value when the set of entities actually differs
    if (QueryOperations.isEmpty(value)) {
      // An empty input clears the field by storing null, not an empty collection.
      setFieldValue(null);
    } else if (!(QueryOperations.<Entity>isEmpty(QueryOperations.<Entity>exclude(((Iterable<Entity>) getFieldValue()), value))) || QueryOperations.<Entity>getSize(value) != QueryOperations.<Entity>getSize(((Iterable<Entity>) getFieldValue()))) {
      // Reached when the current values hold an entity missing from value, or the sizes differ;
      // for example, current {A,B} and value {A,B,C} match on exclusion but differ in size, so
      // they are stored.
      setFieldValue(value);
    }
  }
}
