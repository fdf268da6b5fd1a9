/*
 * Base for custom field types that hold at most one value per issue. It fits the multi-value API
 * to the single-value one: setValues keeps only the first element, and getValues wraps the single
 * value in a sequence. It registers no associations, permits no default values, provides no
 * alone-field keyword, and its comparator treats every pair as equal.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Collections;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public abstract class SimpleCustomFieldType<T extends Entity, V> extends CustomFieldType<T, V> {

  @Override
  protected AloneCustomField createAloneCustomField() {
    // No standalone keyword exists for simple fields, so null is returned.
    return null;
  }

  @Override
  public void setValues(final Entity issue, final Entity prototype, final Iterable<Object> values) {
    // Only the first element is used; any further values are ignored.
    V value = ((V) Sequence.fromIterable(values).first());
    setValue(issue, prototype, value);
  }

  @Override
  public int compare(final Object val1, final Object val2) {
    // Every pair of values compares as equal, so this comparator gives no ordering.
    return 0;
  }

  @Override
  public Iterable<Object> getValues(final Entity issue, final Entity prototype) {
    V value = getValue(issue, prototype);
    // A null value maps to an empty sequence rather than a sequence holding null.
    return (value != null) ? Sequence.<Object>singleton(value) : ((Iterable<Object>) Sequence.<Object>fromIterable(Collections.<Object>emptyList()));
  }

  @Override
  public boolean isMultiValue() {
    return false;
  }

  @Override
  public void registerAssociation(final Entity prototype) {
  }

  @Override
  public void unregisterAssocation(final Entity prototype) {
  }

  @Override
  public String getValueType() {
    // Uses the short class name, so a value class of Integer gives "Integer".
    return getValueClass().getSimpleName();
  }

  @Override
  public boolean permitsDefaultValue() {
    return false;
  }

}
