/*
 * Manages an issue's subsystem values and a project's list of subsystems through the
 * issueSubsystem supplied field bean. getSubsystemField finds the project field, and most of the
 * other methods start from it. The list and default operations take effect only when that field is
 * a bundle field. In that case subsystems are named children of the field's bundle, and the
 * defaults are stored on the field itself. Nothing here opens a transaction, so every call runs in
 * the caller's context.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueSubsystemSuppliedField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueSubsystemService {

  public static void setSubsystem(Entity issue, String name, boolean create) {
    ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).setValue(issue, name, create);
  }

  /**
   * Passes the entity straight to the field bean. setSubsystemField passes a project here, while
   * the other callers pass whatever entity they received.
   */
  public static Entity getSubsystemField(Entity issue, boolean create) {
    return ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(issue, create);
  }

  public static void setSubsystemField(Entity issue, Iterable<String> subsystemNames, boolean create) {
    List<Object> values = ListSequence.fromList(new ArrayList<Object>());
    // The field is looked up from the issue's project, and each name is turned into a value
    // against that field with create passed on. An empty names sequence results in setValues being
    // called with an empty list.
    Entity pcf = IssueSubsystemService.getSubsystemField(((Entity) AssociationSemantics.getToOne(issue, "project")), create);
    for (String name : subsystemNames) {
      ListSequence.fromList(values).addElement(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).createValueFromString(pcf, name, create));
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(pcf, "prototype")), "CustomFieldPrototype")).setValues(issue, values, ((Entity) AssociationSemantics.getToOne(pcf, "prototype")));
  }

  public static boolean createSubsystem(Entity issue, String name, Entity owner) {
    return IssueSubsystemService.createSubsystem(issue, name, owner, false);
  }

  public static boolean createSubsystem(Entity issue, String name, Entity owner, boolean isDefault) {
    // Always requests the field with create set to true.
    Entity f = IssueSubsystemService.getSubsystemField(issue, true);
    if (DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
      Entity bundle = ((Entity) AssociationSemantics.getToOne(DnqUtils.<Entity>cast(f, "BundleProjectCustomField"), "bundle"));
      // If a child with exactly this name already exists, the call returns false and changes
      // nothing.
      if (!(QueryOperations.isEmpty(QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(bundle, "children")), "Field", new PropertyEqual("name", name))))) {
        return false;
      }
      Entity value = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
      // The owner is set only when the new element is an owned field. Otherwise the owner argument
      // is ignored.
      if (DnqUtils._instanceOf(value, "OwnedField")) {
        DirectedAssociationSemantics.setToOne(DnqUtils.<Entity>cast(value, "OwnedField"), "owner", owner);
      }
      if (isDefault) {
        // Sets the field's defaults to a list that holds only the new value.
        List<Entity> defaultValue = ListSequence.fromListAndArray(new ArrayList<Entity>(), value);
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(f, "BundleProjectCustomField"), "BundleProjectCustomField")).setDefaultValues(defaultValue, DnqUtils.<Entity>cast(f, "BundleProjectCustomField"));
      }
    }
    // This is also reached when the field is not a bundle field, in which case nothing was
    // created.
    return true;
  }

  public static Entity getDefaultSubsystem(Entity issue) {
    // Looks up the field without creating it. A missing or non-bundle field gives null; otherwise
    // the result is the first default value.
    Entity f = IssueSubsystemService.getSubsystemField(issue, false);
    if (!(EntityOperations.equals(f, null)) && DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
      return DnqUtils.<Entity>cast(Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).getDefaultValues(f)).first(), "Field");
    }
    return null;
  }

  public static Iterable<Entity> getProjectSubsystems(Entity issue) {
    Entity f = IssueSubsystemService.getSubsystemField(issue, false);
    // A non-bundle field yields an empty Field query rather than null, so callers can iterate the
    // result directly.
    if (DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(DnqUtils.<Entity>cast(f, "BundleProjectCustomField"), "bundle")), "FieldBundle")).getSorted(((Entity) AssociationSemantics.getToOne(DnqUtils.<Entity>cast(f, "BundleProjectCustomField"), "bundle")));
    } else {
      return QueryOperations.empty("Field");
    }
  }

  public static void setDefaultSubsystem(Entity issue, Entity subsystem) {
    Entity f = IssueSubsystemService.getSubsystemField(issue, false);
    // The given subsystem becomes the single default. A non-bundle field is left unchanged.
    if (DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(f, "BundleProjectCustomField"), "BundleProjectCustomField")).setDefaultValues(QueryOperations.<Entity>singleton(subsystem), DnqUtils.<Entity>cast(f, "BundleProjectCustomField"));
    }
  }

}
