/*
 * Relinks user-owned settings and ownership links from a merged-away user onto the kept user:
 * activities, per-user data, project pins, project leader and creator, and backup notification
 * recipients. Activities, user data and pins move only when the target is not the guest. Project
 * leader, project creator and backup notification links move in every case, and the resident user
 * takes the place of a guest target.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MiscUserMergeHandler implements UserMergeHandler {
  public MiscUserMergeHandler() {
  }

  public void handle(final Entity from, final Entity into) {
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into))) {
      Sequence.fromIterable(AssociationSemantics.getToMany(from, "activities")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // setManyToOne on the activities/responsible pair makes into the responsible user of
          // each activity that was from's.
          UndirectedAssociationSemantics.setManyToOne(into, "activities", "responsible", it);
        }
      });
      Sequence.fromIterable(QueryOperations.query(null, "BaseUserData", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
        // The move itself is handled by the BaseUserData persistent class, which receives the
        // target user and the record.
        public void visit(Entity it) {
          ((BaseUserDataImpl) DnqUtils.getPersistentClassInstance(it, "BaseUserData")).reassign(into, it);
        }
      });
      // Pin merging runs only inside the non-guest branch, after activities and user data.
      processProjectPinMerge(from, into);
    }
    Sequence.fromIterable(QueryOperations.query(null, "Project", new LinkEqual("leader", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "leader", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? CurrentUserResidence.getResident() : into));
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Project", new LinkEqual("createdBy", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "createdBy", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? CurrentUserResidence.getResident() : into));
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "DatabaseBackupConfig", new LinkEqual("notifiedUsers", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Removing from before adding the target replaces from in the recipient list instead of
        // adding the new user next to it.
        DirectedAssociationSemantics.removeToMany(it, "notifiedUsers", from);
        DirectedAssociationSemantics.createToMany(it, "notifiedUsers", (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into) ? CurrentUserResidence.getResident() : into));
      }
    });
  }

  /**
   * Gives to each of from's project pins whose project to has not already pinned; the pins that
   * would duplicate one of to's stay linked to from. Example: to pins A, from pins A and B; only
   * the B pin is reassigned.
   */
  private void processProjectPinMerge(Entity from, final Entity to) {
    // The distinct projects of the target's existing pins, used as the exclusion set below.
    final Iterable<Entity> projectsPinnedByTargetUser = QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectPin", new LinkEqual("user", to)), "project");
    Iterable<Entity> pinsBySourceUser = QueryOperations.query(null, "ProjectPin", new LinkEqual("user", from));
    Iterable<Entity> pinsWithExclude = Sequence.fromIterable(pinsBySourceUser).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(projectsPinnedByTargetUser, AssociationSemantics.getToOne(it, "project")));
      }
    });
    Sequence.fromIterable(pinsWithExclude).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", to);
      }
    });
  }
}
