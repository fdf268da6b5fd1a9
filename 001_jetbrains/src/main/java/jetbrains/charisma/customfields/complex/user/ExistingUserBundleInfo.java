/*
 * Wraps an already existing users bundle so that bundle setup can attach it to a user project
 * custom field without creating anything new. `apply` first checks that the bundle still exists.
 * It then switches the field to this bundle only when the field points elsewhere, resetting the
 * field's default users and allowing it to be empty.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.BundleInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExistingUserBundleInfo implements BundleInfo<Entity> {
  private final Entity bundle;

  public ExistingUserBundleInfo(Entity bundle) {
    this.bundle = bundle;
  }

  /**
   * Nothing to discard, because this wrapper never builds a new bundle.
   */
  @Override
  public void clear() {
  }

  @Override
  public Entity getBundle() {
    return bundle;
  }

  @Override
  public String getName() {
    // Reads the bundle's "name" property, with null as the default.
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  @Override
  public boolean willCreateNew() {
    return false;
  }

  @Override
  public void apply(Entity projectField) throws MasterException {
    // A removed bundle raises MasterException before the field is touched.
    checkRemoved();
    final Entity field = DnqUtils.cast(projectField, "UserProjectCustomField");
    // Re-applying the bundle the field already uses changes nothing, so its default users survive.
    if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(field, "bundle"), bundle)) {
      DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
      // Default users are cleared and their order counter is reset to 0 together, so the list and
      // its ordering index stay in step.
      DirectedAssociationSemantics.clearToMany(field, "defaultUsers");
      PrimitiveAssociationSemantics.set(field, "_int_association_order_UserProjectCustomField_defaultUsers", 0, Integer.class);
      // With no default users left, the field is marked as allowed to be empty.
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
    }
  }


  @Override
  public void checkRemoved() throws MasterException {
    // A null bundle passes this check without error.
    if (!(EntityOperations.equals(bundle, null))) {
      if (EntityOperations.isRemoved(bundle)) {
        throw new MasterException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ExistingUserBundleInfo.Bundle_was_removed"));
      }
    }
  }
}
