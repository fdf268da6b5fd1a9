/*
 * Adds nothing to DefaultFieldValueRenderer and only passes nullValueText to the parent
 * constructor.
 */
package jetbrains.charisma.plugins;

/**
 * A renderer of values that have an order of their own.
 */
public class SortableValueRenderer<T> extends DefaultFieldValueRenderer<T> {
  public SortableValueRenderer(String nullValueText) {
    super(nullValueText);
  }
}
