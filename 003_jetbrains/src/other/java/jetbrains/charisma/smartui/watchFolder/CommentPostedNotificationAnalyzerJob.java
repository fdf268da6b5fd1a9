/*
 * Notification job for a newly posted comment. The constructor passes the comment, its issue
 * (found through IssueCommentImpl.getIssue) and the comment's id string to
 * NotificationAnalyzerJob. execute runs the inherited analysis for NOTIFY_ON_COMMENT_POST inside a
 * transient session. notify hands an owner, the comment and a Reason built from the rule to
 * UserImpl.notifyIssueComment.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommentPostedNotificationAnalyzerJob extends NotificationAnalyzerJob {
  private Entity comment;
  public CommentPostedNotificationAnalyzerJob(final Entity comment) {
    super(comment, ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), comment.toIdString());
    this.comment = comment;
  }

  public void execute() throws Throwable {
    // ownsSession is true only when no transient session was current before this call. Only then
    // does the method abort or commit here.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("execute_0");
    try {
      execute(RuleType.NOTIFY_ON_COMMENT_POST);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      // Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
      // RuntimeException.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  protected void notify(Entity owner, Entity rule) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).notifyIssueComment(this, comment, new Reason(rule), owner);
  }
}
