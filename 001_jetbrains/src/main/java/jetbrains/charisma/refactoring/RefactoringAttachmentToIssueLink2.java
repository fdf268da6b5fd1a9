/*
 * Repairs the "issue" link on issue attachments so it points back at the issue whose "attachments"
 * link lists them, checking each issue and each of its history entries. apply walks all Issue
 * entities and passes each issue and history item to visitIssue together with the owning issue. It
 * counts relinked attachments in attachmentsUpdated, commits, logs the count when it is nonzero,
 * then records the refactoring as applied under NAME and commits again.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringAttachmentToIssueLink2 extends Refactoring {

    /**
     * Returned by getName and also passed to saveAsAppliedRefactoring, so both use the same text.
     */
    private static final String NAME = "Fix broken links from attachments to issues (including drafts)";

    protected static Log log = LogFactory.getLog(RefactoringAttachmentToIssueLink2.class);

    /**
     * Reset at the start of each apply, incremented once per relinked attachment and read only for
     * the warning.
     */
    private long attachmentsUpdated;


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void apply(Entity data) {
        attachmentsUpdated = 0;
        for (Entity issue : QueryOperations.queryGetAll("Issue")) {
            // The issue itself is passed as both arguments: its own attachments are checked
            // against itself.
            visitIssue(issue, issue);
            for (Entity historyItem : EntityOperations.getHistory(issue)) {
                // History items contribute their attachment lists, but any relink always targets
                // the current issue.
                visitIssue(historyItem, issue);
            }
        }

        // Commits the relinks before the applied marker is written; the second commit below
        // persists the marker.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        if (attachmentsUpdated > 0 && log.isWarnEnabled()){
            log.warn("Updated " + attachmentsUpdated+ " attachments wich are orphans (link from attach to issue doesn't match link from issue to attachment)");
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(data, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, data);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    private void visitIssue(Entity history, Entity issue){
        // Reads the links from the persistent entity behind the transient one.
        final Iterable<Entity> attachments = ((TransientEntity)history).getPersistentEntity().getLinks("attachments");
        final TransientStoreSession s = DnqUtils.getCurrentTransientSession();
        for (Entity attach : attachments){
            // Skips null entries and attachments with no up-to-date version, so s.newEntity is
            // only called for entities that still have one.
            if (attach != null && attach.getUpToDateVersion() != null) {
                Entity transientAttach = s.newEntity(attach);
                if (invalidAttachment(transientAttach, issue)) {
                    DirectedAssociationSemantics.setToOne(transientAttach, "issue", issue);
                    attachmentsUpdated +=1;
                }
            }
        }
    }

    /**
     * True only for a non-removed IssueAttachment whose "issue" link differs from the given issue;
     * e.g. an attachment listed on issue A but linking to B is relinked to A.
     */
    private static boolean invalidAttachment(Entity attach, Entity issue){
        return !EntityOperations.isRemoved(attach) &&
                DnqUtils._instanceOf(attach, "IssueAttachment") &&
                !EntityOperations.equals(AssociationSemantics.getToOne(attach, "issue"), issue);
    }
}
