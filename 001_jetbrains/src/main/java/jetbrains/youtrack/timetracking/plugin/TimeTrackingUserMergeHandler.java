/*
 * Moves a user's time-tracking data when one user account is merged into another. The source
 * user's draft work items are deleted in a single pass. Their issue work items get the target as
 * author, done in batches through RefactoringUtil.doUnit.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TimeTrackingUserMergeHandler implements UserMergeHandler {
  public void handle(final Entity from, final Entity into) {
    // Drafts are deleted, not reassigned, so the target user receives none of the source user's
    // drafts.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "DraftWorkItem", new LinkEqual("author", from)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    // Reassigns work items in batches of at most maxCount per unit
    RefactoringUtil.doUnit("%d items processed", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer maxCount) {
        // The batch is copied into a list before authors change, because each change drops an item
        // from the author-equals-from query being read.
        Iterable<Entity> issueWorkItems = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.query(null, "IssueWorkItem", new LinkEqual("author", from)), maxCount))).toListSequence();
        Sequence.fromIterable(issueWorkItems).visitAll(new IVisitor<Entity>() {
          public void visit(Entity wi) {
            DirectedAssociationSemantics.setToOne(wi, "author", into);
          }
        });
        // Returns this batch's size, and each call queries again for items still authored by from.
        // For example, 250 items with maxCount 100 give batches of 100, 100 and 50 over repeated
        // calls.
        return QueryOperations.getSize(issueWorkItems);
      }
    }, "Merge users");
  }
}
