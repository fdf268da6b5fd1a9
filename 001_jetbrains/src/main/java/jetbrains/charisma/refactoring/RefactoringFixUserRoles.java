/*
 * Drops links from user groups and users to roles no longer present among UserRole entities,
 * logging each removal, then records the refactoring as applied. A set of all current roles is
 * built first, and each group's groupRoles and each user's userRoles are then checked against it.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixUserRoles extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringFixUserRoles.class);

  @Override
  public void apply(Entity applicationMetaData) {
    // The set is sized to the role count before filling; every later membership test goes against
    // it.
    HashSet<Entity> allUserRoles = new HashSet<Entity>(QueryOperations.getSize(QueryOperations.queryGetAll("UserRole")));
    for (Entity entity : QueryOperations.queryGetAll("UserRole")) {
      allUserRoles.add(entity);
    }
    for (Entity group : QueryOperations.queryGetAll("UserGroup")) {
      for (Entity role : AssociationSemantics.getToMany(group, "groupRoles")) {
        // A role reached through the link but absent from the UserRole query counts as deleted;
        // for example, a group linked to roles r1 and r2, where only r1 remains, loses its link to
        // r2.
        if (!allUserRoles.contains(role)) {
          if (log.isInfoEnabled()) {
            log.info("Removing deleted group role " + role + " from parent " + group);
          }
          DirectedAssociationSemantics.removeToMany(group, "groupRoles", role);
        }
      }
    }
    // Users come from UserImpl.all(), and their roles get the same check as the groups' roles.
    for (Entity user : UserImpl.all()) {
      for (Entity role : AssociationSemantics.getToMany(user, "userRoles")) {
        if (!allUserRoles.contains(role)) {
          if (log.isInfoEnabled()) {
            log.info("Removing deleted user role " + role + " from parent " + user);
          }
          DirectedAssociationSemantics.removeToMany(user, "userRoles", role);
        }
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
