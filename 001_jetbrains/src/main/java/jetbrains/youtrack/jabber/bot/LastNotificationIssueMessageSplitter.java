/*
 * Picks the issue a chat command applies to when the user names none, using the issue and time of
 * the last notification stored in the bot state entity. The time since that notification decides
 * the outcome. If it is too recent, the user gets a confirmation prompt. If it is too old, the
 * user is told no issue could be found. In between, the command is paired with that single issue,
 * provided it is readable. Each path returns an IssuesAndCommand that holds either a reply text or
 * the target issues plus the unchanged command.
 */
package jetbrains.youtrack.jabber.bot;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.persistence.JabberBotStateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LastNotificationIssueMessageSplitter implements MessageSplitter {
  /**
   * Prefix for the "no issue" reply; callers append the user's own message and a help hint, so the
   * reply shows the text that failed.
   */
  private static String CANNOT_DETERMINE_ISSUE_MESSAGE = "Cannot determine issue to apply the command to. You can type \'issues\' at the beginning of the command:<br/>" + "XX-123" + " ";
  protected static Log log = LogFactory.getLog(LastNotificationIssueMessageSplitter.class);

  public LastNotificationIssueMessageSplitter() {
  }

  public IssuesAndCommand splitMessage(String message, final Entity state) {
    // The tuple holds the context issue, which may be null, and the time it was recorded in
    // milliseconds; that time is compared against System.currentTimeMillis below.
    Tuples._2<Entity, Long> issueWithActivationTime = ((JabberBotStateImpl) DnqUtils.getPersistentClassInstance(state, "JabberBotState")).getLastNotificationIssueWithTime(state);
    final Entity issue = issueWithActivationTime._0();

    // With no context issue, control falls through to the final "cannot determine" reply.
    if (!(EntityOperations.equals(issue, null))) {
      long contextIssueChangeTime = issueWithActivationTime._1();
      final long curTime = System.currentTimeMillis();

      // Because && binds tighter than ||, this reads as (issuesCameWithoutDelay and elapsed <
      // MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE) or elapsed < MIX_TIME_AFTER_LAST_NOTIFICATION. For
      // example, with the issue recorded at 1000 and now at 1500, elapsed is 500 and is tested
      // against both thresholds; the flag only matters for the first test.
      if ((PrimitiveAssociationSemantics.<Boolean>get(state, "issuesCameWithoutDelay", Boolean.class, null) && curTime - contextIssueChangeTime < JabberMessageListener.MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE || curTime - contextIssueChangeTime < JabberMessageListener.MIX_TIME_AFTER_LAST_NOTIFICATION)) {
        // if too little time has passed since the latest notification or the last change of the context issue
        // (e.g. someone else could have changed the issue while the user is deciding what to do with it), then ask
        // for confirmation
        return new IssuesAndCommand("Warning! " + "Are you sure " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " is the issue ID you wanted to modify?" + "<br/>" + "  To apply command to issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ", type:<br/>" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " " + message);
      } else if (curTime - contextIssueChangeTime > JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION) {
        // if too much time has passed since the latest notification, it's meaningless to use it
        return new IssuesAndCommand(CANNOT_DETERMINE_ISSUE_MESSAGE + message + "<br/>" + "To view help, type /help or /?");
      } else {
        // Only an issue the current user can read is used; otherwise a refusal text is returned
        // instead of issues. An elapsed time exactly equal to MAX_TIME_AFTER_LAST_NOTIFICATION
        // also lands in this branch, since the test above is strictly greater.
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), issue))) {
          return new IssuesAndCommand("You do not have permissions to update this issue");
        }

        if (log.isInfoEnabled()) {
          log.info("Using issue from context " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
        }
        // The command text goes on unchanged, paired with a one-element query holding the context
        // issue.
        return new IssuesAndCommand(QueryOperations.singleton(issue), message);
      }
    }

    // no context issue is available
    return new IssuesAndCommand(CANNOT_DETERMINE_ISSUE_MESSAGE + message + "<br/>" + "To view help, type /help or /?");
  }
}
