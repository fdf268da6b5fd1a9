package jetbrains.charisma.customfields.complex.common;

/**
 * Interface for converting task property into table-based format
 */
public interface TypeConverter<T> {
  /**
   * Number of table columns.
   */
  int getPropertiesCount();

  /**
   * @param value task property
   * @return table row
   */
  Comparable[] convertToPropertyArray(T value);


  /**
   * Actions that delete the row for a value, or add a row built from a property array.
   */
  Action getDeleteAction(T value);

  Action getAddAction(Comparable[] propertyArray);

  /**
   * Action that replaces one column, chosen by coordinate, in the row for value.
   */
  Action getChangeAction(T value, int coordinate, Comparable newProperty);
}
