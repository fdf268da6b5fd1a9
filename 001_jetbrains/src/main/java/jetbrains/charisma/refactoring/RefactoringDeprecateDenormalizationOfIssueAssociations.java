/*
 * Clears five stored name properties on every issue, walking all issues in batches of 1000 and
 * flushing the session after each batch. The loop ends once a batch returns no issues, and then
 * the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDeprecateDenormalizationOfIssueAssociations extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringDeprecateDenormalizationOfIssueAssociations.class);
  @Override
  public void apply(Entity entity) {
    // goon stays true only while the last batch returned at least one issue; an empty batch ends
    // the loop after one more flush and log line.
    boolean goon = true;
    int issuesProcessed = 0;
    while (goon) {
      goon = false;
      // The take count reduces to 1000; issuesProcessed is both the skip offset and the running
      // total, so with 2500 issues the batches start at 0, 1000 and 2000, and the query at 2500
      // returns nothing.
      for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Issue"), issuesProcessed), (issuesProcessed + 1000) - issuesProcessed))) {
        PrimitiveAssociationSemantics.set(issue, "reporterFullName", null);
        PrimitiveAssociationSemantics.set(issue, "assigneeFullName", null);
        PrimitiveAssociationSemantics.set(issue, "updatedByFullName", null);
        PrimitiveAssociationSemantics.set(issue, "subsystemName", null);
        PrimitiveAssociationSemantics.set(issue, "fixedInBuildName", null);
        goon = true;
        issuesProcessed++;
      }
      // Writes each batch's changes before the next batch is queried.
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        log.info("RefactoringDeprecateDenormalizationOfIssueAssociations: " + issuesProcessed + " issues processed");
      }
    }
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
