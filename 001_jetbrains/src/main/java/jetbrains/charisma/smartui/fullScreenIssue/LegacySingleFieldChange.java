/*
 * Reads one entity-valued field from both issue versions once, at construction, and keeps the two
 * values. Comparisons work on the entities, while output works on their presentation strings.
 * getCustomFieldChangePresenation joins the two presentations with the spans from appendBuilder.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change of a single-valued legacy field between two versions of an issue, presented by the
 * given presentation of the value.
 */
public class LegacySingleFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {
  private final Entity prevValue;
  private final Entity nextValue;
  private final String fieldName;
  private final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> presentation;

  /**
   * fieldGetter runs only here; the values are never read from the issues again.
   */
  public LegacySingleFieldChange(Entity previous, Entity next, String fieldName, _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> fieldGetter, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> presentation) {
    super(previous, next);
    this.fieldName = fieldName;
    this.presentation = presentation;
    this.prevValue = fieldGetter.invoke(previous);
    this.nextValue = fieldGetter.invoke(next);
  }

  @NotNull
  public String getFieldName() {
    return fieldName;
  }

  @Nullable
  public String getPreviousValue() {
    return present(prevValue);
  }

  @Nullable
  public String getNextValue() {
    return present(nextValue);
  }

  /**
   * Null for no value; a value without a presentation is a lost change.
   */
  private String present(Entity value) {
    // EntityOperations.equals with null is the test for an empty entity value.
    if (EntityOperations.equals(value, null)) {
      return null;
    }
    String result = presentation.invoke(value);
    return (result == null ? LOST_CHANGE_PRESENTATION : result);
  }

  public boolean hasPrev() {
    return !(EntityOperations.equals(prevValue, null));
  }

  public boolean hasNext() {
    return !(EntityOperations.equals(nextValue, null));
  }

  public boolean hasChanges() {
    // This compares the entities, not their presentations, so two values that present alike still
    // count as a change.
    return !(EntityOperations.equals(prevValue, nextValue));
  }

  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();
    String removed = getPreviousValue();
    String added = getNextValue();
    if (removed != null) {
      appendBuilder(sb, REMOVED, removed, false);
    }
    if (added != null) {
      // With both values, the output is the removed span, then an arrow, then a span with the
      // SINGLE and ADDED classes. With only a new value it is one ADDED span and no arrow.
      appendBuilder(sb, (removed != null ? SINGLE + " " + ADDED : ADDED), added, removed != null);
    }
    return sb.toString();
  }
}
