/*
 * Contract for a field's empty-value text and default values: canBeEmpty says whether the field
 * may be left without a value, and apply writes both to the field.
 */
package jetbrains.charisma.customfields.ui.master;

import jetbrains.exodus.entitystore.Entity;

/**
 * What the wizard collected about a field's empty value and default values, written to the
 * project field by apply.
 */
public interface DefaultsInfo<T> {
  String getEmptyFieldText();

  void setEmptyFieldText(String emptyFieldText);

  Iterable<T> getDefaultValues();

  void setDefaultValues(Iterable<T> values);

  boolean canBeEmpty();

  void apply(Entity field);
}
