/*
 * Groups the issues of a parent issue view into folders by assignee. collectExpectedChildren adds
 * one entry for each distinct assignee of the parent view's issues, keyed by the user's display
 * string. adjustFilter maps a null value to the assigneeIsEmpty flag and any user to an entry in
 * the assignees link. The static constructor prepares the entity with the ASSIGNEE column.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupAssigneeImpl extends IssueViewGroupImpl {
  public IssueViewGroupAssigneeImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupAssignee", this);
  }

  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity entity) {
    // selectDistinct on the assignee property yields each user once, even when that user holds
    // many of the parent's issues.
    for (Entity user : Sequence.fromIterable(QueryOperations.<Entity>selectDistinct(((IssueViewImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "IssueView")).getIssues(AssociationSemantics.<Entity>getToOne(entity, "parent")), "assignee"))) {
      // The key comes from getVisibleNameWithLogin. Users whose strings are equal would replace
      // one another in the map, and the last one wins.
      MapSequence.fromMap(expectedChildren).put(((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user), user);
    }
  }

  @Override
  protected void adjustFilter(Entity filter, Object value, Entity entity) {
    Entity assignee = DnqUtils.<Entity>cast(value, "User");
    // A null value means unassigned, so the filter uses the assigneeIsEmpty flag rather than a
    // user link.
    if (EntityOperations.equals(assignee, null)) {
      PrimitiveAssociationSemantics.set(filter, "assigneeIsEmpty", true, Boolean.class);
    } else {
      DirectedAssociationSemantics.createToMany(filter, "assignees", assignee);
    }
  }

  public static Entity constructor(Entity parent, Entity owner, Entity existingEntity) {
    Entity result;
    // Reuses the caller's entity when one is given; otherwise it creates an IssueViewGroupAssignee
    // in the current transient session.
    if (EntityOperations.equals(existingEntity, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupAssignee");
    } else {
      result = existingEntity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.ASSIGNEE, parent, owner, result);
    return result;
  }
}
