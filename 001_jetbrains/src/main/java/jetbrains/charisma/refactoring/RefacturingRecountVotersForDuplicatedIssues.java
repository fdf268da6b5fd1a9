/*
 * Recomputes the votes property of every issue that has a non-null issueLinks2 link, setting it to
 * the number of entries from getAllVoters. Issues are processed in pages of 100; after each page
 * the session is flushed and progress is logged. Finally the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefacturingRecountVotersForDuplicatedIssues extends Refactoring {
  protected static Log log = LogFactory.getLog(RefacturingRecountVotersForDuplicatedIssues.class);

  public RefacturingRecountVotersForDuplicatedIssues() {
  }

  public void apply(final Entity applicationMetaData) {
    boolean goOn = true;
    int from = 0;
    final int step = 100;
    // goOn becomes true only when the page returned an issue, so the loop ends after the first
    // empty page; that last empty page is still flushed and logged.
    while (goOn) {
      goOn = false;
      // The take count reduces to step, so each query reads 100 issues; for example, from 200
      // reads issues 200 to 299.
      Iterable<Entity> issues = QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "Issue", new LinkNotNull("issueLinks2")), from), from + step - from);
      for (Entity issue : Sequence.fromIterable(issues)) {
        goOn = true;
        Iterable<Entity> allVoters = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAllVoters(null, issue);
        int size = QueryOperations.getSize(allVoters);
        // a single null voter counts as no votes
        if (size == 1 && EntityOperations.equals(Sequence.fromIterable(allVoters).iterator().next(), null)) {
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
          continue;
        }
        // Otherwise votes is the voter count as returned, null entries included.
        PrimitiveAssociationSemantics.set(issue, "votes", size, Integer.class);
      }
      from += step;

      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        // The logged number is the next offset, a multiple of 100, not the exact number of issues
        // seen; 250 issues log 100, 200, 300, and then 300 again for the empty page.
        log.info("Issues processed: " + from);
      }
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), applicationMetaData);
  }
}
