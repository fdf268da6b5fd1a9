/*
 * Turns a field value into display text: null becomes the fixed text given at construction, and
 * anything else goes to renderValue, which uses toString unless a subclass overrides it.
 */
package jetbrains.charisma.plugins;

import jetbrains.charisma.persistence.customfields.FieldColor;

public class FieldValueRenderer<V> {
  protected final String nullValueText;

  public FieldValueRenderer(String nullValueText) {
    this.nullValueText = nullValueText;
  }

  public String getPresentation(V value, DetalizationLevel level) {
    if (value == null) {
      return nullValueText;
    } else {
      return renderValue(value, level);
    }
  }

  /**
   * Always uses the BASIC level; being final, it leaves subclasses to change behaviour through the
   * two-argument form.
   */
  public final String getPresentation(V value) {
    return getPresentation(value, DetalizationLevel.BASIC);
  }

  /**
   * No colour unless a subclass gives one.
   */
  public FieldColor getColor(V value) {
    return null;
  }

  public String getCssClass(V value) {
    return null;
  }

  protected String renderValue(V value, DetalizationLevel level) {
    return value.toString();
  }
}
