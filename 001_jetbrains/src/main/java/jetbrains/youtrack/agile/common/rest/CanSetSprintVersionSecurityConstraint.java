/*
 * Checks whether the current user may set a sprint's version when the board's version field is
 * private and the user lacks PRIVATE_UPDATE_ISSUE; in every other case it returns at once. The
 * project is resolved from the short name or, if that is null or empty, from the board's default
 * project. The sprint's version name must equal a value the project's bundle field would assign by
 * itself. Either rule below can set a flag, and a set flag ends in a LocalizedLogicException.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

public class CanSetSprintVersionSecurityConstraint {
  public static void check(Entity sprint, String projectShortName) {
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident()) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "CustomFieldPrototype")).isPrivate(AssociationSemantics.getToOne(agile, "versionPrototype"))) {
      boolean fail = false;
      Entity project = null;
      // An empty short name counts as missing, exactly as in the column check.
      if (projectShortName != null && projectShortName.length() != 0) {
        project = ProjectImpl.findProject(projectShortName);
      } else {
        project = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getDefaultProjectToCreateIssue(agile);
      }

      final String versionName = ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint);
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(agile, "versionPrototype"));
      // The cast gives null when the project field is absent or is not a bundle field, and that
      // case is allowed.
      Entity field = DnqUtils.cast((projectCustomField), "BundleProjectCustomField");
      if (EntityOperations.equals(field, null)) {
        return;
      }

      // A field that can be empty accepts only its empty-value text. For example, with
      // nullValueText "None" and version name "2.1", notEqualNullSafe returns true and fail is
      // set.
      if ((Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null) && notEqualNullSafe(versionName, PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null))) {
        fail = true;
      }
      // A field that cannot be empty needs the version name to equal the presentation of at least
      // one default value, read in stored order. If none matches, the filtered query is empty and
      // fail is set.
      if (!(Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null) && QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(field, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return !notEqualNullSafe(((FieldImpl) DnqUtils.getPersistentClassInstance((it), "Field")).getPresentation(it), versionName);
        }
      }))) {
        fail = true;
      }

      // Both rules are evaluated before throwing, so a single exception covers either failure.
      if (fail) {
        throw new LocalizedLogicException(new LocalizationObject("canSetSprintVersion.You_have_no_permissions_to_update_version_field"));
      }
    }
  }
  /**
   * Null-safe inequality: two nulls are equal, null against non-null is unequal, and otherwise
   * equals decides; for example ("2.1", null) gives true.
   */
  private static boolean notEqualNullSafe(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
