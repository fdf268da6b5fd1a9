/*
 * Deletes issue links whose source and target are the same issue, scanning all links in pages of
 * BULK_SIZE. Each page is read and cleaned inside its own transaction. The offset for the next
 * page is moved back by the number of links removed. The loop stops after a page that contains no
 * links, and the refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveIssueSelfLinks extends Refactoring {

  /**
   * Page size; also the step used to advance the offset.
   */
  private static int BULK_SIZE = 1000;
  protected static Log log = LogFactory.getLog(RefactoringRemoveIssueSelfLinks.class);

  @Override
  public void apply(Entity metaData) {
    if (log.isInfoEnabled()) {
      log.info("Start applying refactoring. IssueLinks.size == " + QueryOperations.getSize(((Iterable<Entity>) QueryOperations.queryGetAll("IssueLink"))) + ". Processing bulk size: " + BULK_SIZE);
    }
    // Wrappers hold mutable values that the anonymous classes below can change, since they can
    // only capture final locals.
    final Wrappers._int offset = new Wrappers._int(0);
    final Wrappers._boolean needBreak = new Wrappers._boolean();
    int iterationCount = -1;
    do {
      if (log.isInfoEnabled())
        log.info("  starting iteration number " + (++iterationCount) + ". Offset: " + offset.value);
      // Cleared by any link scanned. The loop ends after the first page that holds no links.
      needBreak.value = true;
      final Wrappers._int removedCount = new Wrappers._int(0);
      // Each page runs in its own transaction, so the removals from one page are done before the
      // next page is queried.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.skip(((Iterable<Entity>) QueryOperations.queryGetAll("IssueLink")), offset.value), RefactoringRemoveIssueSelfLinks.BULK_SIZE))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity issueLink) {
              needBreak.value = false;
              Entity target = AssociationSemantics.getToOne(issueLink, "target");
              // A link counts as a self link when its source and target are equal; such links are
              // passed to the visitor and removed.
              return EntityOperations.equals(AssociationSemantics.getToOne(issueLink, "source"), target);
            }
          }).visitAll(new IVisitor<Entity>() {
            public void visit(Entity issueLink) {
              EntityOperations.remove(issueLink);
              removedCount.value++;
              needBreak.value = false;
            }
          });
        }
      });
      // Removed links vanish from the query, so the rows after them shift back. For example, if
      // 1000 links are scanned and 3 removed, the offset grows by 997, so the next page starts at
      // the first link not yet scanned.
      offset.value += BULK_SIZE - removedCount.value;
      if (log.isInfoEnabled())
        log.info("  iteration number " + iterationCount + " completed. Entities removed: " + removedCount.value + "; new offset: " + offset.value);
    } while (!(needBreak.value));
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  @Override
  public String getName() {
    return "Remove issue self links";
  }
}
