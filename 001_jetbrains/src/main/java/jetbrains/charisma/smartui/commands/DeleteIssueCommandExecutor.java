/*
 * Runs once per target issue. execute checks DELETE access through the issue's class instance and
 * throws SecurityException with a localized message when access is refused; otherwise it sets the
 * flag. The entity itself is never removed here.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Deletes the target issue: sets its "deleted" flag, as the issue page does.
 */
public class DeleteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {
  public DeleteIssueCommandExecutor() {
  }

  public String getDebugDescription() {
    return "Delete issue(s)";
  }

  public String getPresentation() {
    // A localized label for users, while getDebugDescription stays fixed text.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeleteIssueCommandExecutor.Delete_issue_s");
  }

  public void execute(Entity target) {
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).isAccessible(Operation.DELETE, target)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.You_can_t_delete_issue"));
    }
    // Only the flag changes; the access check above must pass first.
    PrimitiveAssociationSemantics.set(target, "deleted", Boolean.valueOf(true), Boolean.class);
  }

  public boolean isTailCommand() {
    // Always a tail command; CommandUtil.isCommandListWithDeleteIssue also singles out this
    // executor.
    return true;
  }
}
