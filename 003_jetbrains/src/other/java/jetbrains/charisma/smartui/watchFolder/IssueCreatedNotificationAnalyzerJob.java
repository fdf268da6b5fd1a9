/*
 * Background job that sends notifications about a newly created issue. execute opens or joins a
 * transient session, records whether the issue is unresolved and who its assignee is, then runs
 * the inherited execute with NOTIFY_ON_NEW_ISSUE. notify reads those two fields, so they must be
 * set before the inherited execute runs.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueCreatedNotificationAnalyzerJob extends NotificationAnalyzerJob {
    /**
     * Left null when the issue is already resolved at the time execute runs.
     */
    private Entity assignee;
    private boolean unresolved;
    public IssueCreatedNotificationAnalyzerJob(Entity issue) {
        super(issue, issue);
    }

    @Override
    public void execute() throws Throwable {
        // True only when no session was open; only then does this job abort or commit the session
        // it begins.
        boolean startedSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("execute_0");
        try {
            Entity issue = getIssue();
            if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
                unresolved = true;
                assignee = AssociationSemantics.getToOne(issue, "assignee");
            }
            execute(RuleType.NOTIFY_ON_NEW_ISSUE);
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
        // An owner who is the assignee of an unresolved issue gets a resolve notice, and every
        // other owner gets a new-issue notice. Example: unresolved, assigned to A; A gets
        // notifyResolveIssue and B gets notifyNewIssue. For a resolved issue unresolved stays
        // false, so everyone gets notifyNewIssue.
        if (unresolved && EntityOperations.equals(owner, assignee))
        {
            ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyResolveIssue(this, subject, owner);
        } else {
            ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyNewIssue(this, subject, owner);
        }
    }
}
