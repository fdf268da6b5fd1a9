/*
 * Makes each duplicate issue carry the same fixed-in build as the issue it duplicates, as a
 * one-time data refactoring. apply reads all issues in pages of 1000, flushes the current
 * transient session after each page, and then records the refactoring's name as applied in the
 * application metadata.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringBuildsOfDuplicates extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringBuildsOfDuplicates.class);

  public RefactoringBuildsOfDuplicates() {
  }

  @Override
  public void apply(Entity applicationMetaData) {
    int issuesProcessed;
    boolean goon = true;
    issuesProcessed = 0;
    Entity dup;
    Entity validBuild;

    // issues are processed in pages of 1000 until a page comes back empty
    while (goon) {
      goon = false;
      // The take count reduces to 1000, and the skip offset is the running count of issues already
      // seen.
      for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Issue"), issuesProcessed), issuesProcessed + 1000 - issuesProcessed))) {
        // dup is assigned inside the condition, so it is only read when the issue is a duplicate
        // with a non-null target.
        if (IssueStateService.isDuplicate(issue) && !(EntityOperations.equals((dup = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicates(issue)), null))) {
          validBuild = AssociationSemantics.getToOne(dup, "fixedInBuild");
          // The link is only rewritten when the two builds differ.
          if (notEqual(AssociationSemantics.getToOne(issue, "fixedInBuild"), validBuild)) {
            UndirectedAssociationSemantics.setManyToOne(validBuild, "fixedIssues", "fixedInBuild", issue);
          }
        }
        // With 2500 issues, pages hold 1000, 1000 and 500, and the fourth, empty page ends the
        // loop.
        goon = true;
        issuesProcessed++;
      }
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        log.info("RefactoringBuildsOfDuplicates: " + issuesProcessed + " issues processed");
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Null-safe inequality: two nulls count as equal, and null against non-null counts as unequal.
   */
  private static boolean notEqual(Object l, Object r) {
    return (l != null ? !(l.equals(r)) : l != r);
  }
}
