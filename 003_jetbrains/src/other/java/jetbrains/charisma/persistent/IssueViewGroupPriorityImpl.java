/*
 * Groups a view's issues by priority: the expected children are the distinct priorities found
 * among the parent view's issues, keyed by priority name, and each new child's filter is limited
 * to its own priority.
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

public class IssueViewGroupPriorityImpl extends IssueViewGroupImpl {
  @Override
  public void run() {
    // Registers this behaviour for IssueViewGroupPriority entities so the base update dispatches
    // its overrides here.
    DnqUtils.setPersistentClassInstance("IssueViewGroupPriority", this);
  }
  @Override
  protected void collectExpectedChildren(final Map<String, Object> expectedChildren, Entity _this) {
    // Issues are read through the parent's registered view behaviour, so the groups follow
    // whatever that view currently contains.
    Iterable<Entity> priorities = QueryOperations.<Entity>selectDistinct(((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "parent"), "IssueView")).getIssues(AssociationSemantics.getToOne(_this, "parent")), "priority");
    for (final Entity priority : Sequence.fromIterable(priorities)) {
      // Priorities without a name share the key "<no priority>"; with duplicate keys the last put
      // wins, so only one child is created for them.
      MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>"), priority);
    }
  }
  @Override
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    // Adds the priority to the filter's priorities set; the value must be an IssuePriority entity.
    DirectedAssociationSemantics.createToMany(filter, "priorities", DnqUtils.<Entity>cast(value, "IssuePriority"));
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupPriority");
    } else {
      entity = _entity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.PRIORITY, parent, owner, entity);
    return entity;
  }
}
