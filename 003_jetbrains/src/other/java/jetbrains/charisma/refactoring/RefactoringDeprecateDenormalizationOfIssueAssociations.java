/*
 * Clears five denormalized name properties on every Issue, in batches of 1000, committing after
 * each batch. shouldApply checks ApplicationMetaData for a record under getName(). apply writes
 * that record once all batches are done, so a finished run is not repeated.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDeprecateDenormalizationOfIssueAssociations extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringDeprecateDenormalizationOfIssueAssociations.class);

    public RefactoringDeprecateDenormalizationOfIssueAssociations() {
    }

    @Override
    public boolean shouldApply(Entity DeprecateDenormalizationOfIssueAssociations) {
        // Applies only while ApplicationMetaData holds no record of this refactoring's name for
        // the given entity.
        ApplicationMetaDataImpl amd = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(DeprecateDenormalizationOfIssueAssociations, "ApplicationMetaData");
        return !(amd.refactoringApplied(getName(), DeprecateDenormalizationOfIssueAssociations));
    }

    @Override
    public void apply(Entity DeprecateDenormalizationOfIssueAssociations) {
        // goon is set again only when a batch yields at least one issue, so the while loop ends
        // after the first empty batch.
        boolean goon = true;
        int issuesProcessed = 0;
        while (goon) {
            goon = false;
            // Skips the issues already handled and takes the next batch. The take count
            // issuesProcessed + 1000 - issuesProcessed always equals 1000, so with 2000 processed
            // it reads issues 2001 to 3000. Nulling properties keeps each issue in the Issue set,
            // so the skip offset stays correct.
            for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), issuesProcessed), issuesProcessed + 1000 - issuesProcessed))) {
                PrimitiveAssociationSemantics.set(issue, "reporterFullName", null);
                PrimitiveAssociationSemantics.set(issue, "assigneeFullName", null);
                PrimitiveAssociationSemantics.set(issue, "updatedByFullName", null);
                PrimitiveAssociationSemantics.set(issue, "subsystemName", null);
                PrimitiveAssociationSemantics.set(issue, "fixedInBuildName", null);

                goon = true;
                issuesProcessed++;
            }
            // Commits each batch, including the final empty one, before the running total is
            // logged.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            if (log.isInfoEnabled()) {
                log.info("RefactoringDeprecateDenormalizationOfIssueAssociations: " + issuesProcessed + " issues processed");
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(DeprecateDenormalizationOfIssueAssociations, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), DeprecateDenormalizationOfIssueAssociations);
    }
}
