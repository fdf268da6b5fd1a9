/*
 * Represents a bundle that does not exist yet for a project field. It holds a pending name and a
 * function that creates the bundle, which runs on the first call to getBundle. setName keeps the
 * created bundle's name in step, and clear deletes the bundle so that a later call creates a fresh
 * one. apply attaches the bundle to the project field, empties its default values and marks the
 * field as allowed to be empty.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NewFieldBundleInfo implements BundleInfo<Entity> {

  /**
   * Stays null until getBundle creates it, and returns to null after clear.
   */
  private Entity bundle;
  private String name;
  private final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> createBundle;

  public NewFieldBundleInfo(String name, final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> createBundle) {
    this.name = name;
    this.createBundle = createBundle;
  }

  /**
   * Removes the bundle only if one was created. Resetting the field lets the next getBundle create
   * a new bundle from the current name.
   */
  public void clear() {
    if (!(EntityOperations.equals(bundle, null))) {
      EntityOperations.remove(bundle);
      bundle = null;
    }
  }

  /**
   * Creates the bundle at most once between clears, using the name current at that moment. Later
   * calls return the same entity.
   */
  public Entity getBundle() {
    if (EntityOperations.equals(bundle, null)) {
      bundle = (Entity) createBundle.invoke(name);
    }
    return bundle;
  }

  public String getName() {
    return name;
  }

  /**
   * Also renames an already-created bundle, so the name and the entity never drift apart.
   */
  public void setName(String newName) {
    this.name = newName;
    if (!(EntityOperations.equals(bundle, null))) {
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
  }

  public boolean willCreateNew() {
    return true;
  }

  /**
   * checkRemoved runs first, so a bundle deleted elsewhere raises MasterException instead of being
   * attached. getBundle may create the bundle here. The default values are then cleared and their
   * order counter reset to 0, and canBeEmpty is set to true.
   */
  public void apply(Entity projectField) throws MasterException {
    this.checkRemoved();
    final Entity field = DnqUtils.<Entity>cast(projectField, "BundleProjectCustomField");
    DirectedAssociationSemantics.setToOne(field, "bundle", this.getBundle());
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(field, "defaultValues");
        return PrimitiveAssociationSemantics.set(field, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
      }
    }.invoke();
    PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
  }

  /**
   * Does nothing when no bundle has been created yet. It throws only when a created bundle has
   * since been removed.
   */
  public void checkRemoved() throws MasterException {
    if (!(EntityOperations.equals(bundle, null)) && EntityOperations.isRemoved(bundle)) {
      throw new MasterException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewFieldBundleInfo.Bundle_was_removed", new Object[0]));
    }
  }
}
