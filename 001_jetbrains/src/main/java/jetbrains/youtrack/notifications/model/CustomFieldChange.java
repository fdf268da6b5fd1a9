/*
 * Records how one project custom field's value differs between two issue entities, prev and next.
 * The constructor reads both raw values through the field's prototype. If those values compare
 * equal, the change is trivial and both presentations stay null. Otherwise it renders the full
 * value presentation of each side and counts the change as non-trivial only if the two strings
 * differ. Every field is set once in the constructor, and the getters just return it.
 */
package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldChange {
  private final Entity field;
  private final Object prevValue;
  private final Object nextValue;
  private final String prevPresentation;
  private final String nextPresentation;
  /**
   * This flag is visible within the package. It is true only when both the raw values and their
   * rendered texts differ.
   */
  final boolean nonTrivial;


  public CustomFieldChange(Entity field, Entity prev, Entity next) {
    this.field = field;
    prevValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(prev, AssociationSemantics.getToOne(field, "prototype"));
    nextValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(next, AssociationSemantics.getToOne(field, "prototype"));
    if (CustomFieldPrototypeImpl.equals(prevValue, nextValue)) {
      nonTrivial = false;
      // Presentations are not computed for equal values, so both presentation getters return null
      // in that case.
      prevPresentation = nextPresentation = null;
    } else {
      prevPresentation = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getFullValuePresentation(prev, field);
      nextPresentation = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getFullValuePresentation(next, field);
      // Two raw values can differ yet render to the same text; such a change still counts as
      // trivial.
      nonTrivial = valuesDiffer(prevPresentation, nextPresentation);
    }
  }

  public Entity getField() {
    return field;
  }

  public String getName() {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  public Object getPrevValue() {
    return prevValue;
  }

  public Object getNextValue() {
    return nextValue;
  }

  public String getPrevPresentation() {
    return prevPresentation;
  }

  public String getNextPresentation() {
    return nextPresentation;
  }

  private static boolean valuesDiffer(Object prev, Object next) {
    // Two nulls count as equal, while null against any non-null string counts as differing.
    return prev != null ? !prev.equals(next) : prev != next;
  }
}
