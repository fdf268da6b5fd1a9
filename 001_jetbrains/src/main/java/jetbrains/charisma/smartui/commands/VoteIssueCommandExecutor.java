/*
 * Adds the current user's vote to an issue as a command, after checking that the user may read the
 * issue. The executor holds no state, and execute looks up the issue's persistent class once for
 * the check and again for the vote.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VoteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {
  public VoteIssueCommandExecutor() {
  }

  public String getDebugDescription() {
    return "Vote issue(s)";
  }

  public String getPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueCommandExecutor.Vote_issue_s");
  }

  public void execute(Entity target) {
    // Only READ access is checked, so any user who can see the issue may vote for it.
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).isAccessible(Operation.READ, target)) {
      // Fails with a localized SecurityException before the vote is recorded.
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueCommandExecutor.You_do_not_have_permission_to_vote_for_issue"));
    }
    ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).vote(CurrentUserResidence.getResident(), target);
  }
}
