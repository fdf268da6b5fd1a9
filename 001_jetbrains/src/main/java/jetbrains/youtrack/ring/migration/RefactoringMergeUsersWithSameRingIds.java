/*
 * Reads every user, takes the ringUserId from the user's ringData, and buckets users by that id,
 * logging each user that has none. Each id shared by several users is classified as EMAILS_EQ,
 * EMAILS_NE or MORE_THAN_2_USERS and logged with the users' logins. Only EMAILS_EQ groups are
 * passed to RingUserMerger. Pending changes are flushed during the merge loop and once more at the
 * end, followed by a summary line.
 */
package jetbrains.youtrack.ring.migration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.sync.RingUserMerger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds users sharing the same Ring id and merges pairs whose emails are equal.
 */
public class RefactoringMergeUsersWithSameRingIds extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringMergeUsersWithSameRingIds.class);

  @Override
  public void apply(Entity __optional_param__) {
    final Wrappers._int processed = new Wrappers._int(0);
    final Wrappers._int usersWithoutId = new Wrappers._int(0);
    final Map<String, List<Entity>> idsToUsers = MapSequence.fromMap(new HashMap<String, List<Entity>>());
    Sequence.fromIterable(UserImpl.all()).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        processed.value++;
        // A user with no ringData, or ringData without a ringUserId, yields null here and is
        // counted as having no id instead of being bucketed.
        String id = (String) PrimitiveAssociationSemantics.get(
          AssociationSemantics.getToOne(it, "ringData"), "ringUserId", String.class, null);
        if(id == null) {
          usersWithoutId.value++;
          if (log.isErrorEnabled()) log.error("RUD: NOID user has no id: " +
                (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
        } else {
          if(idsToUsers.get(id) == null)
            idsToUsers.put(id, new ArrayList<Entity>());
          idsToUsers.get(id).add(it);
        }
        // Progress is logged every 5000 users, for example at 5000 and 10000; the line after the
        // loop logs the final total, which is otherwise missed when it is not a multiple of 5000.
        if(processed.value % 5000 == 0)
          if(log.isInfoEnabled()) log.info("RUD: " + processed.value + " processed");
      }
    });
    if(log.isInfoEnabled()) log.info("RUD: " + processed.value + " processed");

    final Wrappers._int duplicatesFound = new Wrappers._int(0);
    final Wrappers._int duplicatesMerged = new Wrappers._int(0);
    MapSequence.fromMap(idsToUsers).visitAll(new IVisitor<IMapping<String, List<Entity>>>() {
      public void visit(final IMapping<String, List<Entity>> it) {
        if(it.value().size() > 1) {
          duplicatesFound.value++;
          // Two users sharing an id are EMAILS_EQ only if the first has a non-empty email that
          // equals the second's exactly, case included; "a@x" and "A@x" give EMAILS_NE, as does a
          // null or empty first email. Three or more users always give MORE_THAN_2_USERS.
          String state = it.value().size() == 2 ? (
              isNotEmpty_8ia9eu_a0a0a0a1a0a0a0a0a01a0((String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(it.value()), "email", String.class, null)) &&
                  ((String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(it.value()), "email", String.class, null)).equals(
                      PrimitiveAssociationSemantics.get(QueryOperations.getLast(it.value()), "email", String.class, null)) ?
                "EMAILS_EQ" : "EMAILS_NE"
            ) :
            "MORE_THAN_2_USERS";
          if(log.isInfoEnabled()) log.info("RUD: DUPID " + state + " users with id " + it.key() + ": " +
            IterableUtils.join(ListSequence.fromList(it.value()).select(new ISelector<Entity, String>() {
              public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
              }
            }), ", "));

          if(state.equals("EMAILS_EQ")) {
            // The merger is built with the shared ring id and receives all users in the bucket,
            // which here is exactly two.
            new RingUserMerger(it.key()).merge(it.value());
            duplicatesMerged.value++;
            // A flush happens right after a merge when duplicatesFound is a multiple of 50, for
            // example on the 50th or 100th shared id, if that id was merged.
            if(duplicatesFound.value % 50 == 0) DnqUtils.getCurrentTransientSession().flush();
          }
        }
      }
    });
    // This final flush writes out any merges made after the last periodic flush.
    if(duplicatesMerged.value > 0) DnqUtils.getCurrentTransientSession().flush();
    // The figure called pairs is the number of shared ids, and it includes ids shared by more than
    // two users.
    if(log.isInfoEnabled()) log.info("RUD: SUMMARY found " + usersWithoutId.value + " users without ringId, " +
      duplicatesFound.value + " pairs of users with duplicated ids, from which " + duplicatesMerged.value +
      " pairs are merged.");
  }

  @Override
  public boolean shouldApply(Entity __optional_param__) {
    return Boolean.getBoolean("jetbrains.youtrack.ring.mergeUsersWithSameRingIds");
  }

  /**
   * The helper returns true only for a non-null string of non-zero length, so both null and ""
   * give false.
   */
  public static boolean isNotEmpty_8ia9eu_a0a0a0a1a0a0a0a0a01a0(String value) {
    return value != null && value.length() > 0;
  }
}
