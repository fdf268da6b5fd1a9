/*
 * Adds a multi-value mode, toggled by setMultiValue, on top of FieldValueRenderer's single-value
 * rendering. getPresentation goes to the parent unless the mode is on and the value is Iterable.
 * Otherwise it passes the items through the overridable sort hook, renders each one with
 * renderValue at the same detail level, and joins them with MultyValueRenderer.JOIN_DELIMETER.
 */
package jetbrains.charisma.plugins;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * A value renderer that can be switched to multi-value mode. In that mode the value is a
 * collection whose items are sorted, rendered one by one and joined; an empty collection shows the
 * null text.
 */
public class DefaultFieldValueRenderer<V> extends FieldValueRenderer<V> {
  private boolean multiValue;

  public DefaultFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  public void setMultiValue(boolean multiValue) {
    this.multiValue = multiValue;
  }

  @SuppressWarnings("unchecked")
  public String getPresentation(V value, final DetalizationLevel level) {
    // A non-Iterable value is rendered singly even when multi-value mode is on.
    if (!(multiValue) || !(value instanceof Iterable)) {
      return super.getPresentation(value, level);
    }
    Iterable<V> values = (Iterable<V>) value;
    // An empty collection returns before sort and renderValue are called.
    if (Sequence.fromIterable(values).isEmpty()) {
      return nullValueText;
    }
    return IterableUtils.join(Sequence.fromIterable(sort(values)).select(new ISelector<V, String>() {
      public String select(V it) {
        return renderValue(it, level);
      }
    }), MultyValueRenderer.JOIN_DELIMETER);
  }

  /**
   * Keeps the given order unless a subclass knows better.
   */
  protected Iterable<V> sort(Iterable<V> values) {
    return values;
  }
}
