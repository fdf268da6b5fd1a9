/*
 * Presents a change of an issue's subsystem link between two issue entities as display names and
 * removed/added markup. The constructor reads the subsystem from each entity once. Every later
 * call maps those stored entities to names through one shared getter, so the values, the existence
 * checks and the rendered markup all work from the same pair.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacySubsystemFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {
  private Entity prevValue;
  private Entity nextValue;
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter;


  public LegacySubsystemFieldChange(Entity previous, Entity next) {
    super(previous, next);
    prevValue = AssociationSemantics.getToOne(previous, "subsystem");
    nextValue = AssociationSemantics.getToOne(next, "subsystem");
    // Maps a subsystem entity to its display name; a null name becomes "<lost change>" rather than
    // being returned as null.
    this.valueGetter = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity subsystem) {
        String name = PrimitiveAssociationSemantics.get(subsystem, "name", String.class, "<no Subsystem>");
        return (name == null ? "<lost change>" : name);
      }
    };
  }

  @Nullable
  public String getPreviousValue() {
    return valueGetter.invoke(prevValue);
  }

  @Nullable
  public String getNextValue() {
    return valueGetter.invoke(nextValue);
  }

  public boolean hasNext() {
    return !EntityOperations.equals(nextValue, null);
  }

  public boolean hasPrev() {
    return !EntityOperations.equals(prevValue, null);
  }

  public boolean hasChanges() {
    // Compares the stored subsystem entities rather than their names.
    return !CustomFieldPrototypeImpl.equals(prevValue, nextValue);
  }

  @NotNull
  @Override
  public String getFieldName() {
    return "Subsystem";
  }

  @Override
  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();
    String removed = valueGetter.invoke(prevValue);
    String added = valueGetter.invoke(nextValue);

    boolean hasOld = removed != null;

    if (hasOld) {
      appendBuilder(sb, "removed-value", removed, false);
    }
    if (added != null) {
      // The added value gets the extra single-value class only when a removed value was written
      // before it.
      String css = hasOld ? "single-value added-value" : "added-value";
      appendBuilder(sb, css, added, false);
    }

    return sb.toString();
  }
}
