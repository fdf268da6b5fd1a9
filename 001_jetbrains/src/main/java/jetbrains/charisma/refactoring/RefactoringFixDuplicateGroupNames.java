/*
 * Renames user groups whose names collide when case is ignored. Groups are visited in query order
 * and keyed by lowercased name, so the first group seen keeps its name. Each later duplicate gets
 * the first name + counter that no UserGroup has exactly. Each rename is logged, flushed and
 * entered in the map, and the refactoring is recorded as applied at the end.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixDuplicateGroupNames extends Refactoring {
  /**
   * Trace output for renames goes to this named logger, not to a logger for the class.
   */
  private static final Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

  public void apply(Entity applicationMetaData) {
    // Maps a lowercased name to the group that claimed it.
    Map<String, Entity> groupMap = MapSequence.fromMap(new HashMap<String, Entity>());
    for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup")).toListSequence()) {
      // A group without a name is treated as having the localized all-users group name.
      String name = (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      String nameLowerCase = name.toLowerCase();
      Entity group = MapSequence.fromMap(groupMap).get(nameLowerCase);
      if (EntityOperations.equals(group, null)) {
        MapSequence.fromMap(groupMap).put(nameLowerCase, it);
      } else {
        // Suffixes start at 0. Example: with "Dev" seen first, "dev" becomes "dev0" unless a group
        // named exactly "dev0" exists, else "dev1", and so on.
        int i = 0;
        while (true) {
          String nameCandidate = name + i;
          // The existence check compares the exact name, while the map uses lowercased names.
          if (QueryOperations.isEmpty(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", nameCandidate)))) {
            PrimitiveAssociationSemantics.set(it, "name", nameCandidate, String.class);
            uniqueConstraintsLog.trace("Group " + name + " got new name: " + nameCandidate);
            // The new name is claimed in the map so that a later group with the same name is
            // renamed as well.
            MapSequence.fromMap(groupMap).put(nameCandidate.toLowerCase(), it);
            // Flushing makes the new name visible to the exact-name queries for later duplicates.
            DnqUtils.getCurrentTransientSession().flush();
            break;
          }
          i++;
        }
      }
    }
    // save refactoring name
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
