/*
 * Computes the thread issue for every issue comment, walking all comments in pages of PACKAGE_SIZE
 * while the rule engine is told to ignore the current thread. Comments whose replies form a cycle
 * are only logged. A comment left with no thread issue after calculation is deleted. The ignore
 * flag is removed in the finally block even if processing throws, and the migration is recorded
 * under NAME only after the last page.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCommentThreadIssue extends Refactoring {
  private static final String NAME = "Assign thread issue and project for issue comments";
  private static final int PACKAGE_SIZE = 100;

  public boolean shouldApply(Entity meta) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).refactoringApplied(NAME, meta);
  }

  public void apply(Entity meta) {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    int processed = 0;
    boolean goon = true;
    try {
      while (goon) {
        goon = false;
        // processed serves as both the running count and the skip offset, and the take size works
        // out to PACKAGE_SIZE. Example: after a page of 100 comments with one deletion, processed
        // is 99, so the next page starts at the 100th remaining comment.
        for (final Entity comment : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.GetAll()), processed), processed + PACKAGE_SIZE - processed))) {
          // Any comment in the page keeps the outer loop going; only an empty page ends it.
          goon = true;
          processed++;
          if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).hasReplyCircle(comment)) {
            if (log.isErrorEnabled()) {
              log.error("Comment " + comment.getId().toString() + " has cyclic replies");
            }
          } else {
            ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).calculateThreadIssue(comment);
            if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "threadIssue"), null)) {
              EntityOperations.remove(comment);
              // The deleted comment is gone from the query, so the offset steps back by one to
              // avoid skipping the comment that moves into its place.
              processed--;
            }
          }
        }
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }

      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, meta);
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  protected static Log log = LogFactory.getLog(RefactoringCommentThreadIssue.class);
}
