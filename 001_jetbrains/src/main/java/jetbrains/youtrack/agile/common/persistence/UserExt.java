/*
 * Static helpers that answer board questions for a user: which board to open by default, whether
 * estimation is readable, and which boards or projects the user may share or create boards for.
 * Two of the helpers check the current resident user instead of the user passed in.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserExt {
  /**
   * Prefers the last visited board from the user's agile profile while it can still be viewed, and
   * otherwise takes the first readable board.
   */
  public static Entity getDefaultAgile(Entity _this) {
    Entity agileUserProfile = AgileUserProfileImpl.getAgileUserProfile(_this);
    Entity lastVisitedAgile = AssociationSemantics.getToOne(agileUserProfile, "lastVisitedAgile");
    if (!(EntityOperations.equals(lastVisitedAgile, null)) && ((AgileImpl) DnqUtils.getPersistentClassInstance(lastVisitedAgile, "Agile")).canViewAgile(lastVisitedAgile)) {
      return lastVisitedAgile;
    }
    return QueryOperations.<Entity>getFirst(AgileImpl.getReadableAgiles());
  }

  public static boolean canReadEstimation(Entity _this, Entity agile) {
    // A board without a time prototype has no readable estimation. Otherwise the prototype's
    // readPermissionName must name a Permission constant, or Enum.valueOf throws.
    Entity estimationPrototype = AssociationSemantics.getToOne(agile, "timePrototype");
    if (EntityOperations.equals(estimationPrototype, null)) {
      return false;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(Enum.valueOf(Permission.class, (String) PrimitiveAssociationSemantics.get(estimationPrototype, "readPermissionName", String.class, null)), _this);
  }

  public static Iterable<Entity> canCreateAgileForProjects(Entity _this) {
    // The guest check uses the current resident, while the project list comes from _this, filtered
    // by READ_ISSUE.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      return Collections.emptyList();
    } else {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjects(Permission.READ_ISSUE, _this);
    }
  }

  public static boolean canShareAgile(Entity _this) {
    // _this is ignored; the answer is whether the current resident holds SHARE_WATCH_FOLDER.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.SHARE_WATCH_FOLDER, CurrentUserResidence.getResident());
  }
}
