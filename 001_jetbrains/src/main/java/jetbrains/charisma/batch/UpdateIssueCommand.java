/*
 * Applies one text command to one issue as the batch line's user, then stamps the issue with the
 * line's moment and user and commits. The command text is parsed against a context that selects
 * only this issue. A parse error stops the run before anything changes and reports the line
 * number. The user is set as the server principal around the whole run and is unset again however
 * it ends.
 */
package jetbrains.charisma.batch;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UpdateIssueCommand extends BatchCommand {
  private String myCommand;
  private Entity myIssue;

  public UpdateIssueCommand(Entity user, Long moment, String ref, int lineNumber) {
    super(user, moment, ref, lineNumber);
  }

  @Override
  public void execute() {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(getUser());
      Context context = new Context();
      // The selection holds only this issue, so the parsed command acts on nothing else.
      context.setSelectedIssues(QueryOperations.singleton(getIssue()));
      ICommandList commandList = CommandUtil.parse(getCommand(), context);
      if (commandList.hasErrors()) {
        // On a parse error nothing is executed and the issue's updated fields are left untouched.
        throw new LogicException("Command at line " + getLineNumber() + " is invalid");
      } else {
        commandList.execute();
        // The issue is stamped with the batch line's moment, not the time of the run.
        PrimitiveAssociationSemantics.set(getIssue(), "updated", getMoment());
        DirectedAssociationSemantics.setToOne(getIssue(), "updatedBy", getUser());
        // Issue update handling is switched off only for this commit and switched back on once the
        // commit returns or throws.
        IssueImpl.setUpdateEnabled(false);
        try {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        } finally {
          IssueImpl.setUpdateEnabled(true);
        }
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  public String getCommand() {
    return myCommand;
  }

  public void setCommand(String value) {
    myCommand = value;
  }

  public Entity getIssue() {
    return myIssue;
  }

  public void setIssue(Entity value) {
    myIssue = value;
  }
}
