/*
 * Lazily creates a new users bundle for a project custom field being set up, keeps its name in
 * step, and attaches it to the field when applied. The bundle entity exists only after the first
 * getBundle call, which apply also makes. setName renames an existing bundle and otherwise only
 * stores the name for later creation. clear deletes the bundle so a later getBundle builds a fresh
 * one. apply first runs checkRemoved, so a bundle deleted elsewhere since creation fails with a
 * localized MasterException instead of being linked.
 */
package jetbrains.charisma.customfields.complex.user;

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

public class NewUserBundleInfo implements BundleInfo<Entity> {
  private String name;
  /**
   * Null until getBundle creates it; reset to null by clear.
   */
  private Entity bundle;

  public NewUserBundleInfo(String name) {
    this.name = name;
  }

  public void clear() {
    if (!(EntityOperations.equals(this.bundle, null))) {
      EntityOperations.remove(this.bundle);
      this.bundle = null;
    }
  }

  public Entity getBundle() {
    if (EntityOperations.equals(this.bundle, null)) {
      this.bundle = UsersBundleImpl.constructor(this.name);
    }
    return this.bundle;
  }

  public String getName() {
    return name;
  }

  public void setName(String newName) {
    this.name = newName;
    // Before the bundle exists only the stored name changes, and getBundle later passes that name
    // to the constructor.
    if (!(EntityOperations.equals(this.bundle, null))) {
      PrimitiveAssociationSemantics.set(this.bundle, "name", newName, String.class);
    }
  }

  public boolean willCreateNew() {
    return true;
  }

  public void apply(Entity projectField) throws MasterException {
    checkRemoved();
    final Entity field = DnqUtils.cast(projectField, "UserProjectCustomField");
    DirectedAssociationSemantics.setToOne(field, "bundle", getBundle());
    // Empties the field's default users and, in the same step, sets the companion order property
    // for that association back to 0.
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(field, "defaultUsers");
        return PrimitiveAssociationSemantics.set(field, "_int_association_order_UserProjectCustomField_defaultUsers", 0, Integer.class);
      }
    }.invoke();
    // The field may be left empty, because a brand-new bundle starts with no users.
    PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
  }

  public void checkRemoved() throws MasterException {
    if (!(EntityOperations.equals(this.bundle, null)) && EntityOperations.isRemoved(this.bundle)) {
      throw new MasterException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewUserBundleInfo.Bundle_was_removed", new Object[]{}));
    }
  }
}
