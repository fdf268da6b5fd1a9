/*
 * Deletes issue comments whose text is empty or ends only in whitespace, first moving each deleted
 * comment's replies up to its issue. doUnit is given the total comment count and a closure. Each
 * closure call runs one batch in its own new transaction and returns how many comments it
 * examined. The shared offset counts only kept comments, since deleted ones leave the query. The
 * refactoring is recorded as applied after the batches.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveCommentsWithEmptyText extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRemoveCommentsWithEmptyText.class);

  @Override
  public void apply(Entity applicationMetaData) {
    // Example: from is 0 and a batch of 10 deletes 3, so from becomes 7 and the next batch skips
    // exactly the 7 kept comments.
    final Wrappers._int from = new Wrappers._int(0);
    doUnit("%d comments processed. Speed %1.1f issues/sec. Estimated finish at %s", QueryOperations.getSize(QueryOperations.queryGetAll("IssueComment")), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer count) {
        final Wrappers._int processed = new Wrappers._int(0);
        // A fresh transaction per batch keeps each batch's deletions in a separate transaction.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            for (Entity comment : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("IssueComment"), from.value), count))) {
              String text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
              // Only trailing spaces, tabs, CR and LF are stripped; a null blob stays null and
              // counts as empty.
              if (isEmpty(StringUtils.stripEnd(text, " \n\r\t"))) {
                if (log.isInfoEnabled()) {
                  log.info("Delete comment for issue " + ((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(comment, "issue")));
                }
                // Replies are copied into a list first because the loop detaches them from this
                // comment.
                for (Entity reply : Sequence.fromIterable(AssociationSemantics.getToMany(comment, "replies")).toListSequence()) {
                  // Each reply is attached to the comment's issue and then cut from the comment,
                  // so the replies stay on the issue after the comment is removed.
                  AggregationAssociationSemantics.setManyToOne(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "comments", "issue", reply);
                  AggregationAssociationSemantics.setManyToOne(null, "replies", "comment", reply);
                }
                EntityOperations.remove(comment);
              } else {
                from.value++;
              }
              // Counts every examined comment, deleted or kept, for doUnit's progress.
              processed.value++;
            }
          }
        });
        return processed.value;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * True for null or zero length; whitespace alone is not empty here, which is why the caller
   * strips first.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
