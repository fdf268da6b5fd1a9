/*
 * Renders a collection of values as one string: the single-value renderer sorts them and renders
 * each at the requested level, and the results are joined with a localized delimiter.
 */
package jetbrains.charisma.plugins;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class MultyValueRenderer<T> extends FieldValueRenderer<Iterable<T>> {
  /**
   * Fetched from the localizer bean when the class is first initialized, so that bean must be
   * reachable by then.
   */
  public static final String JOIN_DELIMETER = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultyValueRenderer.");
  private SortableValueRenderer<T> singleValueRenderer;

  public MultyValueRenderer(SortableValueRenderer<T> singleValueRenderer) {
    super(singleValueRenderer.nullValueText);
    this.singleValueRenderer = singleValueRenderer;
  }

  public String getPresentation(Iterable<T> value, DetalizationLevel level) {
    return super.getPresentation(value, level);
  }

  protected String renderValue(final Iterable<T> value, final DetalizationLevel level) {
    // An empty collection shows the same text as a null one; two values instead render as first
    // value, delimiter, second value, in sorted order.
    if (Sequence.fromIterable(value).isEmpty()) {
      return nullValueText;
    } else {
      return IterableUtils.join(Sequence.fromIterable(singleValueRenderer.sort(value)).select(new ISelector<T, String>() {
        public String select(T it) {
          return singleValueRenderer.renderValue(it, level);
        }
      }), JOIN_DELIMETER);
    }
  }
}
