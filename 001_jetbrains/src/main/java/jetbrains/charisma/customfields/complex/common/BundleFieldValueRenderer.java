/*
 * Renders bundle field values for display: text as the raw name or as the Field presentation,
 * depending on the detail level, plus colors from an indexed palette and the Field's CSS class.
 * Values are sorted by their "ordinal" property.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.FieldColor;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleFieldValueRenderer<T extends Entity> extends SortableValueRenderer<T> {

  public BundleFieldValueRenderer(String nullValueText) {
    super(nullValueText);
  }

  @Override
  protected String renderValue(Entity value, DetalizationLevel level) {
    // Only PRIMITIVE_NO_LOCALIZATION yields the raw stored name; every other level uses the Field
    // presentation.
    if (level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) {
      return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
    }
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getPresentation(value);
  }

  @Override
  public FieldColor getColor(T value) {
    super.getColor(value);
    // A missing colorIndex counts as 0. Foreground and background both come from the same palette
    // entry.
    return new FieldColor(IndexedPallete.getByIndex(((Integer) PrimitiveAssociationSemantics.get(value, "colorIndex", Integer.class, Integer.valueOf(0))).intValue()).getFg(), IndexedPallete.getByIndex(((Integer) PrimitiveAssociationSemantics.get(value, "colorIndex", Integer.class, Integer.valueOf(0))).intValue()).getBg());
  }

  @Override
  public String getCssClass(T value) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value);
  }

  @Override
  public Iterable<T> sort(Iterable<T> values) {
    return Sequence.fromIterable(values).sort(new ISelector<T, Comparable<?>>() {
      public Comparable<?> select(T it) {
        // Values are sorted ascending by ordinal, so ordinals 2, 0, 1 come out as 0, 1, 2.
        return (Comparable) PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
      }
    }, true);
  }
}
