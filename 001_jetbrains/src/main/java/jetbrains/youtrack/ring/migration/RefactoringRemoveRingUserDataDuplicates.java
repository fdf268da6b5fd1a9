/*
 * After the removal loop and a session flush, the class counts the remaining RingUserData and
 * users. It logs both totals, and when there are fewer records than users it lists the login and
 * full name of each user whose ringData link is null.
 */
package jetbrains.youtrack.ring.migration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes RingUserData entities that are not the user's current ring data.
 */
public class RefactoringRemoveRingUserDataDuplicates extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRemoveRingUserDataDuplicates.class);

  @Override
  public void apply(Entity __optional_param__) {
    final String prefix = "RUD: ";
    final Wrappers._int processed = new Wrappers._int(0);
    Sequence.fromIterable(QueryOperations.queryGetAll("RingUserData")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // This follows the data's user link and then that user's ringData link. Any record that is
        // not the one the user points back to is removed; for example, if user U links to D1 while
        // D2 also names U, then D2 is deleted.
        Entity mainData = AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "user"), "ringData");
        if(!EntityOperations.equals(mainData, it)) {
          EntityOperations.remove(it);
          processed.value++;
        }
      }
    });
    // The removals are flushed before the counting queries below run.
    DnqUtils.getCurrentTransientSession().flush();
    if(log.isInfoEnabled()) log.info(prefix + processed.value + " RingUserDatas with 'dead ends' are removed");

    if(log.isInfoEnabled()) log.info(prefix + QueryOperations.getSize(QueryOperations.queryGetAll("RingUserData")) +
      " datas are left for " + QueryOperations.getSize(UserImpl.all()) + " users.");

    // For example, 900 remaining records for 1000 users triggers the listing; equal counts skip
    // it.
    if(QueryOperations.getSize(QueryOperations.queryGetAll("RingUserData")) < QueryOperations.getSize(UserImpl.all()))
    if(log.isInfoEnabled()) log.info(prefix + "Users without RingUserData are: " +
      IterableUtils.join(Sequence.fromIterable(QueryOperations.query(UserImpl.all(), "User", new LinkEqual("ringData", null))).
        select(new ISelector<Entity, String>() {
          public String select(Entity u) {
            // Each user is shown as login (full name); a user without a login shows "<no user>".
            return (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>") + " (" +
              (String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null) + ")";
          }
        }), ", "));
  }

  @Override
  public boolean shouldApply(Entity __optional_param__) {
    return Boolean.getBoolean("jetbrains.youtrack.ring.removeRingUserDataDuplicates");
  }
}
