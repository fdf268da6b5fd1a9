/*
 * Removes the current user's vote from an issue as a command, after checking that the user may
 * read the issue. The executor holds no state, and execute looks up the issue's persistent class
 * once for the check and again for the unvote.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UnvoteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {
  public UnvoteIssueCommandExecutor() {
  }

  public String getDebugDescription() {
    return "Unvote issue(s)";
  }

  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.Unvote_issue_s");
  }

  public void execute(Entity target) {
    // Only READ access is checked, so a user who can see the issue may withdraw a vote.
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).isAccessible(Operation.READ, target)) {
      // Fails with a localized SecurityException before any vote is changed.
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.You_do_not_have_permission_to_vote_for_issue"));
    }
    ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).unvote(CurrentUserResidence.getResident(), target);
  }
}
