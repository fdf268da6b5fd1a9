/*
 * Pairs a field with an optional sort direction so a parsed query can order issues by it. Sorting
 * is handed to the field itself, and the direction can be shown as a localized suffix. Two
 * instances are equal when both field and direction match. The hash is taken from the field's
 * presentation alone.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class FieldSort implements SortProperty {
  private BaseField field;
  /**
   * Three states: true picks the "predefinedParser.asc" message, false picks the
   * "predefinedParser.desc" message, and null means no direction and renders as nothing.
   */
  private Boolean sortDirection;

  public FieldSort(BaseField field, Boolean sortDirection) {
    this.field = field;
    this.sortDirection = sortDirection;
  }

  /**
   * The context is not used; the direction, possibly null, is passed to the field unchanged.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, Context context) {
    return field.sort(issues, sortDirection);
  }

  public BaseField getField() {
    return field;
  }

  public Boolean getSortDirection() {
    return sortDirection;
  }

  public String getSortDirectionString() {
    // A null direction gives "", otherwise a leading space plus the localized text, e.g. true
    // gives " " followed by the message for "predefinedParser.asc". The localizer bean is looked
    // up on every call.
    return sortDirection == null ? "" : " " + (sortDirection.booleanValue() ?
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("predefinedParser.asc", new Object[0]) :
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("predefinedParser.desc", new Object[0]));
  }

  @Override
  public int hashCode() {
    // Only the presentation is hashed, so sorts on one field in opposite directions share a hash;
    // a null field throws here.
    return field.getPresentation().hashCode();
  }

  @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
  @Override
  public boolean equals(Object object) {
    // A null argument or one of any other class casts to null, so equals returns false for it.
    FieldSort that = castIfInstance(object, FieldSort.class);
    return that != null && nullableFieldEquals(that.getField(), getField()) && nullableEquals(that.getSortDirection(), getSortDirection());
  }

  private static <T> T castIfInstance(Object object, Class<T> type) {
    return type.isInstance(object) ? (T) object : null;
  }

  private static boolean nullableEquals(Object left, Object right) {
    // Two nulls count as equal; null against a non-null value does not.
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean nullableFieldEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

}
