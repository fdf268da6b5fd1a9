/*
 * A swimlane row backed by one issue. Its id, title text (the issue id), resolved state,
 * estimation and access checks all delegate to that issue or its project. Permissions are checked
 * against the current user at call time.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.ui.IssueBasedSwimlaneTitleTemplate;

public class IssueSwimlaneRow extends SwimlaneRow<Entity>{

  private final Entity issue;

  public IssueSwimlaneRow(Board board, Entity issue, boolean hidden) {
    super(board, hidden);
    this.issue = issue;
  }

  public Entity getEntity() {
    return issue;
  }

  public long getEntityLocalId() {
    // The provider compares this id with requested swimlane ids and with the hidden-swimlane set.
    return IssueExt.getLocalId(issue);
  }

  public String getPresentation() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  public boolean canBeMovedToBacklog() {
    // Every issue-based row can be moved to the backlog.
    return true;
  }

  public boolean hasPermission(Permission permission) {
    // Checks the permission within the issue's project rather than globally.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, AssociationSemantics.<Entity>getToOne(issue, "project"), CurrentUserResidence.getResident());
  }

  public boolean isAccessible(Operation op) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(op, issue);
  }

  public IRenderable getTemplate() {
    return IssueBasedSwimlaneTitleTemplate.build(IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder.create().swimlane(this));
  }

  public boolean isResolved() {
    return IssueStateService.isResolved(issue);
  }

  public Number getOwnEstimationValue() {
    // Reads the issue's own estimation on each call, separately from any sums of the cards under
    // it.
    return board.getTimeTrackingDataAccessor().getEstimation(issue);
  }
}
