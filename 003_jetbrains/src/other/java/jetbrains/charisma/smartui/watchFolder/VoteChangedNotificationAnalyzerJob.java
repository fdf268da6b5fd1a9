/*
 * Runs the vote-change notification analysis for an issue and notifies each matching rule owner,
 * giving the voter and the rule as the reason.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VoteChangedNotificationAnalyzerJob extends NotificationAnalyzerJob {
  private Entity voter;

  public VoteChangedNotificationAnalyzerJob(final Entity issue, final Entity voter) {
    super(issue, issue);
    this.voter = voter;
  }

  public void execute() throws Throwable {
    // The job opens and closes its own transient session only when none is active. Otherwise it
    // joins the caller's session and leaves commit or abort to the caller.
    boolean startedSession = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession transientSession = DnqUtils.beginTransientSession("execute_0");
    try {
      execute(RuleType.NOTIFY_ON_VOTE);
    } catch (Throwable ex) {
      if (startedSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      // Checked exceptions and errors are wrapped in RuntimeException; runtime exceptions pass
      // through unchanged.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (startedSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @Override
  protected void notify(final Entity owner, final Entity rule) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyIssueVotesChanged(this, voter, new Reason(rule), owner);
  }
}
