package jetbrains.charisma.plugins;

import jetbrains.charisma.persistence.customfields.FieldColor;

/**
 * A renderer of values that have an order of their own and may carry a colour and a css class.
 * By default values have neither.
 */
public class SortableValueRenderer<T> extends DefaultFieldValueRenderer<T> {
  public SortableValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  public FieldColor getColor(T value) {
    return null;
  }

  public String getCssClass(T value) {
    return null;
  }
}
