/*
 * Hands an already existing bundle to the field master, which binds it to a project field.
 * Applying it first confirms the bundle still exists. Only when the field points at a different
 * bundle does it rebind the field, mark it as allowed to be empty and clear its default values.
 * This way the field is never left required with no default.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

public class ExistingFieldBundleInfo implements BundleInfo<Entity> {
  private final
  Entity bundle;

  public ExistingFieldBundleInfo(Entity bundle) {
    this.bundle = bundle;
  }

  /**
   * There is nothing to reset, because no new bundle is built.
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
    return (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  @Override
  public boolean willCreateNew() {
    return false;
  }

  @Override
  public void apply(Entity projectField) throws MasterException {
    // Throws MasterException before any change if the bundle has been removed in the meantime.
    checkRemoved();
    final Entity field = DnqUtils.cast(projectField, "BundleProjectCustomField");
    if (!EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), bundle)) {
      DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
      // The defaults are cleared just below, so the field must accept empty values.
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
      // The wrapper runs immediately. It clears the defaults and sets the stored order property
      // for defaultValues back to 0.
      new _FunctionTypes._return_P0_E0<Comparable>() {
        public Comparable invoke() {
          DirectedAssociationSemantics.clearToMany(field, "defaultValues");
          return PrimitiveAssociationSemantics.set(field, "_int_association_order_BundleProjectCustomField_defaultValues", 0, Integer.class);
        }
      }.invoke();
    }
  }

  @Override
  public void checkRemoved() throws MasterException {
    // A null bundle passes this check without error.
    if (!EntityOperations.equals(bundle, null) && EntityOperations.isRemoved(bundle)) {
      throw new MasterException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ExistingFieldBundleInfo.Bundle_was_removed", new Object[0]));
    }
  }
}
