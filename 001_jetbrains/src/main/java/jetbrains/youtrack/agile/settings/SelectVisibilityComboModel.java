/*
 * Builds the string options for an agile board's "visible for" and "updateable by" combos and
 * converts between those options and the board's stored settings. The list is the localized
 * me-only label, then the localized project-based label, then the name of each user group that the
 * current user can see. The getSelected methods turn a board's project-based flag and group link
 * into one of these labels. updateAgileSettings turns chosen labels back into the flag and the
 * link, and for a new board it also sets the backlog's share groups. Options are matched only as
 * localized text, so reading and writing must use the same localizer messages.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboDataModel;

public class SelectVisibilityComboModel extends ComboDataModel<String> {
  public SelectVisibilityComboModel() {
    // The order is fixed: me-only label first, project-based label second, then the group names.
    // Every item is already a plain String, so the render function passed after the list returns
    // its input unchanged.
    super(Sequence.<String>singleton(getMeOnly())
        .concat(Sequence.<String>singleton(getProjectBasedOption()))
        .concat(Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident()))
        .select(new ISelector<Entity, String>() {
          public String select(Entity ug) {
            // Each group's label is its name property, read with getAllUsersGroupNameInLocale as
            // the extra argument. The getSelected methods below read group names the same way, so
            // a stored group maps back to its own combo entry.
            return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        })), new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String ug) {
            return ug;
          }
        });
  }

  /**
   * The label is fetched from the localizer bean on every call, so the combo entry and the
   * isProjectBasedOptionSelected test always compare the same localized text.
   */
  public static String getProjectBasedOption() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectVisibilityComboModel.Project_based", new Object[]{});
  }

  private static String getMeOnly() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectVisibilityComboModel.Me_only", new Object[]{});
  }

  /**
   * Returns true only when option equals the current project-based label. A null option gives
   * false because the label is non-null and is compared with equals.
   */
  public static boolean isProjectBasedOptionSelected(String option) {
    return nullSafeEqualsProject(getProjectBasedOption(), option);
  }

  public static boolean isForMeSelected(String option) {
    return nullSafeEqualsMeOnly(getMeOnly(), option);
  }

  /**
   * The project-based flag is checked before the visibleFor link. When the flag is false and no
   * group is linked, the result is the me-only label. For example, flag false with visibleFor
   * linked to a group named "Developers" returns "Developers", which matches that group's combo
   * entry.
   */
  public static String getSelectedVisibleForGroup(Entity agile) {
    if (((Boolean) PrimitiveAssociationSemantics.get(agile, "visibleForProjectBased", Boolean.class, null))) {
      return getProjectBasedOption();
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "visibleFor"), null)) {
      return getMeOnly();
    }
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agile, "visibleFor"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  /**
   * Uses the same order of checks as getSelectedVisibleForGroup, applied to the
   * updateableByProjectBased flag and the updateableBy link.
   */
  public static String getSelectedUpdateableByGroup(Entity agile) {
    if (((Boolean) PrimitiveAssociationSemantics.get(agile, "updateableByProjectBased", Boolean.class, null))) {
      return getProjectBasedOption();
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "updateableBy"), null)) {
      return getMeOnly();
    }
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agile, "updateableBy"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  /**
   * The two settings are written independently. The project-based label sets the flag to true and
   * clears the link. Any other label, including the me-only label, sets the flag to false and
   * links whatever findUserGroup returns for that text.
   */
  public static void updateAgileSettings(Entity agile, String visibleFor, String updateableBy) {
    if (isProjectBasedOptionSelected(visibleFor)) {
      PrimitiveAssociationSemantics.set(agile, "visibleForProjectBased", true, Boolean.class);
      // Clearing the link leaves the flag as the only record of the project-based choice, which is
      // the precedence the getSelected methods read.
      DirectedAssociationSemantics.setToOne(agile, "visibleFor", null);
    } else {
      PrimitiveAssociationSemantics.set(agile, "visibleForProjectBased", false, Boolean.class);
      DirectedAssociationSemantics.setToOne(agile, "visibleFor", UserGroupImpl.findUserGroup(visibleFor));
    }
    if (isProjectBasedOptionSelected(updateableBy)) {
      PrimitiveAssociationSemantics.set(agile, "updateableByProjectBased", true, Boolean.class);
      DirectedAssociationSemantics.setToOne(agile, "updateableBy", null);
    } else {
      PrimitiveAssociationSemantics.set(agile, "updateableByProjectBased", false, Boolean.class);
      DirectedAssociationSemantics.setToOne(agile, "updateableBy", UserGroupImpl.findUserGroup(updateableBy));
    }

    // Only a new board gets its backlog share groups set here. They are derived from the values
    // written just above, so this block must come after both blocks.
    if (EntityOperations.isNew(agile)) {
      // A project-based board shares its backlog with the allUsersGroup bean. Otherwise the
      // backlog is shared with the group now linked as visibleFor, and the update share group
      // always comes from updateableBy.
      if (((Boolean) PrimitiveAssociationSemantics.get(agile, "visibleForProjectBased", Boolean.class, null))) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "backlog"), "WatchFolder")).setShareGroup((Entity) ServiceLocator.getBean("allUsersGroup"), AssociationSemantics.getToOne(agile, "backlog"));
      } else {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "backlog"), "WatchFolder")).setShareGroup(AssociationSemantics.getToOne(agile, "visibleFor"), AssociationSemantics.getToOne(agile, "backlog"));
      }
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "backlog"), "WatchFolder")).setUpdateShareGroup(AssociationSemantics.getToOne(agile, "updateableBy"), AssociationSemantics.getToOne(agile, "backlog"));

    }
  }

  /**
   * Returns true when both arguments are null or when o1.equals(o2). nullSafeEqualsMeOnly below
   * applies exactly the same test.
   */
  private static boolean nullSafeEqualsProject(Object o1, Object o2) {return (o1 != null ? o1.equals(o2) : o1 == o2);}

  private static boolean nullSafeEqualsMeOnly(Object o1, Object o2) {return (o1 != null ? o1.equals(o2) : o1 == o2);}
}
