/*
 * Moves watch rules from one user to another when two users are merged. For a target that is not a
 * guest, each source rule whose folder the target already watches is OR-merged into the target's
 * rule, and every other source rule is handed to the target as its new owner. A guest target
 * receives no rules.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WatchRuleUserMergeHandler implements UserMergeHandler {
  public WatchRuleUserMergeHandler() {
  }

  public void handle(Entity from, Entity into) {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
      // merge rules for the same folder, move the others to the target user
      for (Entity wr : Sequence.fromIterable(AssociationSemantics.<Entity> getToMany(from, "watchRules"))) {
        // Finds the target user's rule on the same folder as wr; getFirst gives null when the
        // target has no such rule.
        Entity myWr = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity> getToMany(into, "watchRules"), "WatchRule", new LinkEqual("watchFolder", AssociationSemantics.<Entity> getToOne(wr, "watchFolder"))));
        if (!(EntityOperations.equals(myWr, null))) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(myWr, "WatchRule")).merge(wr, myWr);
        } else {
          // Relinks wr's owner to the target user, while wr keeps its folder and mask.
          UndirectedAssociationSemantics.setManyToOne(into, "watchRules", "owner", wr);
        }
      }
    }
  }
}
