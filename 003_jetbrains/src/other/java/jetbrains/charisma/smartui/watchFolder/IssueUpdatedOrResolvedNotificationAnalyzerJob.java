/*
 * Background job that sends notifications about an issue that was updated or resolved. The
 * constructor records the assignee of the previous version. execute then works out whether the
 * issue is unresolved and whether it gained a new non-null assignee, and runs the inherited
 * execute with NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE. ruleMatches and notify read the fields set
 * there, so execute must fill them before the inherited execute runs.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueUpdatedOrResolvedNotificationAnalyzerJob extends NotificationAnalyzerJob {
    private boolean unresolved;
    private boolean shouldResovle;
    private Entity whoShouldResovle;
    /**
     * Read in the constructor rather than in execute, so it reflects the previous version as seen
     * when the job was created.
     */
    private Entity prevAssignee;

    public IssueUpdatedOrResolvedNotificationAnalyzerJob(Entity issue) {
        super(issue, issue);
        prevAssignee = AssociationSemantics.getToOne(EntityOperations.getPreviousVersion(issue), "assignee");
    }

    @Override
    public void execute() throws Throwable {
        boolean startedSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("execute_0");
        try {
            Entity issue = getIssue();
            // Set on every run, since ruleMatches uses it for both resolved and unresolved issues.
            unresolved = !((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue);
            if (unresolved) {
                Entity assignee = AssociationSemantics.getToOne(issue, "assignee");
                // A resolve notice is owed only when the unresolved issue has an assignee who
                // differs from the previous one. Example: previous A, now B sets whoShouldResovle
                // to B; previous A, still A, or now null leaves shouldResovle false.
                if (!EntityOperations.equals(assignee, null) && !EntityOperations.equals(assignee, prevAssignee)) {
                    shouldResovle = true;
                    whoShouldResovle = assignee;
                }
            }
            execute(RuleType.NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE);
        } catch (Throwable e) {
            // Aborts only a session this job opened, then rethrows: runtime exceptions as they
            // are, any other Throwable wrapped in a RuntimeException.
            if (startedSession) {
                TransientStoreUtil.abort(e, transientSession);
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (startedSession) {
                TransientStoreUtil.commit(transientSession);
            }
        }
    }

    @Override
    protected void notify(Entity owner, Entity rule) {

        Reason subject = new Reason(rule);

        // Only the newly assigned user of an unresolved issue gets a resolve notice; every other
        // owner gets an update notice.
        if (shouldResovle && EntityOperations.equals(owner, whoShouldResovle))
        {
            ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyResolveIssue(this, subject, owner);
        } else {
            ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyUpdatedIssue(this, subject, owner);
        }
    }

    @Override
    protected boolean ruleMatches(Entity rule, RuleType ruleType) {
        // The rule's mask field is read as an Integer and unboxed.
        int mask = (Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null);
        // While the issue is unresolved, a rule matches only if NOTIFY_ON_ISSUE_UPDATE.is(mask) is
        // true. For a resolved issue this test is skipped and the passed ruleType alone decides.
        if (!RuleType.NOTIFY_ON_ISSUE_UPDATE.is(mask) && unresolved) return false;
        return ruleType.is(mask);
    }
}
