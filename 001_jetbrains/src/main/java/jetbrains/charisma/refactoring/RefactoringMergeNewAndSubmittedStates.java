/*
 * Moves every issue in the issue state whose ordinal is NEW_ORDINAL to the state named
 * "Submitted", logs how many issues changed, and records the refactoring as applied in the
 * metadata entity. If no state has that ordinal, no issues are touched, but the refactoring is
 * still recorded.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringMergeNewAndSubmittedStates extends Refactoring {
  /**
   * The name is also the key passed to saveAsAppliedRefactoring, so it must stay stable for the
   * applied check to find it.
   */
  private static final String NAME = "\tMerge New and Submitted states. Leave Submitted only.";
  private static final byte NEW_ORDINAL = 2;
  protected static Log log = LogFactory.getLog(RefactoringMergeNewAndSubmittedStates.class);
  /**
   * An instance field that is never reset, so the logged count adds up over repeated apply calls
   * on the same object.
   */
  private long issuesUpdated = 0;
  private long issueSimpleFilterExprsUpdated = 0;

  public RefactoringMergeNewAndSubmittedStates() {
  }

  public String getName() {
    return NAME;
  }

  public void apply(Entity metadata) {
    // Looks the old state up by ordinal rather than by name, so a renamed New state is still
    // found.
    Entity oldState = QueryOperations.getFirst(QueryOperations.query("IssueState", new PropertyEqual("ordinal", Byte.valueOf(NEW_ORDINAL))));
    if (!EntityOperations.equals(oldState, null)) {
      Entity replacementState = QueryOperations.getFirst(QueryOperations.query("IssueState", new PropertyEqual("name","Submitted")));
      // With no "Submitted" state the issues keep their old state, and only the flush and the
      // applied mark follow.
      if (!EntityOperations.equals(replacementState, null)) {
        // Each issue linked to the old state gets its single state link replaced, and the
        // replacement is counted.
        for (Entity issue : Sequence.fromIterable(QueryOperations.query("Issue", new LinkEqual("state",oldState)))) {
          DirectedAssociationSemantics.setToOne(issue, "state", replacementState);
          issuesUpdated++;
        }


      }
      // Writes the state changes before the applied mark is saved.
      DnqUtils.getCurrentTransientSession().flush();
    }
    if (issuesUpdated > 0 && log.isInfoEnabled()) {
      log.info("Updated " + issuesUpdated + " issues with state 'NEW'. Now they are 'SUBMITTED'.");
    }
    if (issueSimpleFilterExprsUpdated > 0 && log.isInfoEnabled()) {
      log.info("Updated " + issueSimpleFilterExprsUpdated + " issue simple filter expressions with state 'NEW'. Now they are 'SUBMITTED'.");
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, metadata);
    // A second flush persists the applied mark.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
