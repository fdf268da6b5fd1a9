/*
 * Supplies the candidate values for a version custom field by following the field's "bundle"
 * association, treating that entity as a ProjectVersionsBundle and asking it for its versions in
 * one of two orders, picked by CheatPredefinedVersions.showReleasedVersionsFirst.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VersionsUtil {
  private VersionsUtil() {
    //no instance
  }

  public static Iterable<Entity> getPossibleValuesForVersionField(Entity customField) {
    // The check only chooses the ordering. Both branches resolve the same bundle twice, once to
    // get its persistent-class instance and once to pass it as the argument.
    if (CheatPredefinedVersions.showReleasedVersionsFirst(customField)) {
      return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"), "ProjectVersionsBundle")).getReleasedThenUnreleased(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"));
    } else {
      return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"), "ProjectVersionsBundle")).getUnreleasedThenReleased(DnqUtils.cast(AssociationSemantics.getToOne(customField, "bundle"), "ProjectVersionsBundle"));
    }
  }
}
