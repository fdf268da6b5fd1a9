/*
 * Stores which fields show for an entity. Predefined UI fields are bits in the integer "mask".
 * Custom fields use the "hiddenFields" and "shownFields" link sets, and which set applies depends
 * on each field's defaultVisibility flag. A new entity starts from resetVisibility. asDTO takes a
 * snapshot of the stored state, and edit builds a DTO from the fields of the issue's project.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Collections;
import java.util.HashSet;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PropertyVisibilityImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "PropertyVisibility";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {

    final Entity result = super._constructor(entityType);

    resetVisibility(result);

    return result;
  }

  public boolean isVisible(int uiField, Entity issue) {
    // Bit test: mask 5 with uiField 4 gives 4, so the field is visible. An unset mask throws
    // NullPointerException on unboxing.
    return (((Integer) PrimitiveAssociationSemantics.get(issue, "mask", Integer.class, null)).intValue() & uiField) != 0;
  }

  public void setVisible(int uiField, boolean visible, Entity issue) {
    if (visible) {
      // OR sets the field's bits and AND NOT clears them, so clearing 2 from mask 7 leaves 5.
      PrimitiveAssociationSemantics.set(issue, "mask", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(issue, "mask", Integer.class, null)).intValue() | uiField), Integer.class);
    } else {
      PrimitiveAssociationSemantics.set(issue, "mask", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(issue, "mask", Integer.class, null)).intValue() & ~uiField), Integer.class);
    }
  }

  public boolean isVisible(Entity customField, Entity issue) {
    // default visibility? visible unless added to hiddenFields. Otherwise invisible unless added to shownFields
    final Entity field = customField;
    // For any one field only one set matters: a field visible by default can only be hidden, and a
    // field hidden by default can only be shown.
    if (((Boolean) PrimitiveAssociationSemantics.get(field, "defaultVisibility", Boolean.class, null)).booleanValue()) {
      // Visible unless added to hidden fields
      return !QueryOperations.contains(AssociationSemantics.getToMany(issue, "hiddenFields"), field);
    } else {
      // Invisible unless added to shown fields
      return QueryOperations.contains(AssociationSemantics.getToMany(issue, "shownFields"), field);
    }
  }

  public void setVisible(Entity customField, boolean visible, Entity issue) {
    // default visibility? visible unless added to hiddenFields. Otherwise invisible unless added to shownFields
    final Entity field = customField;
    // The Boolean is unboxed implicitly, so an unset defaultVisibility throws here too.
    if ((Boolean) PrimitiveAssociationSemantics.get(field, "defaultVisibility", Boolean.class, null)) {
      if (visible) {
        DirectedAssociationSemantics.removeToMany(issue, "hiddenFields", field);
      } else {
        DirectedAssociationSemantics.createToMany(issue, "hiddenFields", field);
      }
    } else {
      if (visible) {
        DirectedAssociationSemantics.createToMany(issue, "shownFields", field);
      } else {
        DirectedAssociationSemantics.removeToMany(issue, "shownFields", field);
      }
    }
  }

  public void resetVisibility(Entity issue) {
    // The mask is zeroed before BY, COMMENTS and TAG are made visible, so no earlier bits survive.
    // Both link sets are then emptied.
    PrimitiveAssociationSemantics.set(issue, "mask", Integer.valueOf(0), Integer.class);
    PredefinedField.BY.setVisible(issue, true);
    PredefinedField.COMMENTS.setVisible(issue, true);
    PredefinedField.TAG.setVisible(issue, true);
    DirectedAssociationSemantics.clearToMany(issue, "hiddenFields");
    DirectedAssociationSemantics.clearToMany(issue, "shownFields");
  }

  public PropertyVisibilityDTO asDTO(Entity entity) {

    // Both link sets are copied into new HashSets, so later changes to the links do not alter this
    // DTO.
    return new PropertyVisibilityDTO((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null), new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "hiddenFields")).toListSequence()), new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "shownFields")).toListSequence()));
  }

  public static Entity constructor() {
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static PropertyVisibilityDTO edit(Entity issue) {

    // The mask comes from TAG alone and the hidden set is empty. Only the prototypes of project
    // fields this issue can write count as shown.
    int mask = PredefinedField.TAG.getVisibilityMask();
    HashSet<Entity> shownFields = new HashSet<Entity>();

    for (Entity cf : Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(issue, "project")))) {
      // Fields without write access for this issue are left out.
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).isWriteAccessible(issue, cf)) {
        shownFields.add(AssociationSemantics.getToOne(cf, "prototype"));
      }
    }

    return new PropertyVisibilityDTO(mask, Collections.EMPTY_SET, shownFields);
  }
}
