/*
 * Upgrade step that links each attachment lacking an issue to the issue whose current state or
 * history lists it. It then deletes every IssueAttachment still without an issue. The two passes
 * are committed separately, and the step records itself as applied before the final commit.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringAttachmentToIssueLink extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringAttachmentToIssueLink.class);

  /**
   * Counts the links made during the current apply; it is reset at the start so a repeated run on
   * the same instance begins at 0.
   */
  private long attachmentsUpdated;

  public RefactoringAttachmentToIssueLink() {
  }

  public boolean shouldApply(Entity applicationMetaData) {
    // Runs only on data older than version 100. A missing version defaults to 999, so such data is
    // skipped, while version 42 runs.
    return super.shouldApply(applicationMetaData) && PrimitiveAssociationSemantics.get(applicationMetaData, "version", Integer.class, Integer.valueOf(999)).intValue() < 100;
  }

  public void apply(Entity applicationMetaData) {
    attachmentsUpdated = 0;
    // Each issue is visited directly and through each of its history entries, always with the live
    // issue as the link target, so an attachment known only from history still ends up on that
    // issue.
    for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("Issue"))) {
      visitHistoryItem(it, it);
      for (Entity h : ListSequence.fromList(EntityOperations.getHistory(it))) {
        visitHistoryItem(h, it);
      }
    }
    if (log.isInfoEnabled()) {
      log.info("Attachments updated: " + attachmentsUpdated);
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    long orphanAttachments = 0;
    for (Entity a : Sequence.fromIterable(QueryOperations.queryGetAll("IssueAttachment"))) {
      if (invalidAttachment(a)) {
        orphanAttachments++;
        EntityOperations.remove(a);
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    if (orphanAttachments > 0 && log.isWarnEnabled()) {
      log.warn("Found " + orphanAttachments + " wich are orphans (not attached to any issues)");
    }
  }

  private void visitHistoryItem(Entity hi, Entity i) {
    for (Entity a : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(hi, "Issue")).getAttachments(hi))) {
      // Removed attachments are skipped. Linking clears the invalid state, so an attachment listed
      // by several issues is linked once, to the first issue that lists it.
      if (invalidAttachment(a) && !(EntityOperations.isRemoved(a))) {
        DirectedAssociationSemantics.setToOne(a, "issue", i);
        attachmentsUpdated = attachmentsUpdated + 1;
      }
    }
  }

  private static boolean invalidAttachment(Entity a) {
    return DnqUtils._instanceOf(a, "IssueAttachment") && EntityOperations.equals(AssociationSemantics.getToOne(a, "issue"), null);
  }
}
