/*
 * Assigns a thread issue to issue comments by walking all comments in pages of up to PACKAGE_SIZE.
 * Comments with a reply cycle are only logged as errors. The rest get calculateThreadIssue, and
 * any comment still left without a threadIssue link is deleted. Each page is flushed, and the walk
 * stops after a page that yields no comments; the refactoring is then recorded under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCommentThreadIssue extends Refactoring {

  private static final String NAME = "Assign thread issue and project for issue comments";
  private static final int PACKAGE_SIZE = 100;

  protected static Log log = LogFactory.getLog(RefactoringCommentThreadIssue.class);

  @Override
  public String getName() {
    return NAME;
  }


  @Override
  public void apply(Entity applicationMetaData) {
    // Skip offset for the next page: the comments kept so far, cyclic ones included, so none is
    // read twice.
    int processedItems = 0;
    boolean goon = true;
    while (goon) {
      // Stays false only if the page is empty, which ends the walk.
      goon = false;
      // The take count reduces to PACKAGE_SIZE. Each page of 100 starts at the number of comments
      // seen so far and kept, deleted ones excluded.
      Iterable<Entity> comments = QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("IssueComment"), processedItems), processedItems + PACKAGE_SIZE - processedItems);
      for (Entity comment : comments) {
        goon = true;
        processedItems++;
        if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).hasReplyCircle(comment)) {
          if (log.isErrorEnabled()) {
            log.error("Comment " + comment.getId().toString() + " has cyclic replies");
          }
        } else {
          ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).calculateThreadIssue(comment);
          if (EntityOperations.equals(AssociationSemantics.getToOne(comment, "threadIssue"), null)) {
            EntityOperations.remove(comment);
            // A deleted comment is uncounted so the offset matches the comments that remain; a
            // page of 100 with 3 deletions moves the offset by 97.
            processedItems--;
          }
        }
      }
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }
}
