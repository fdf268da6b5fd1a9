/*
 * Groups a view's issues by state: the expected children are the distinct states among the parent
 * view's issues, keyed by state name, and each new child's filter is limited to that state.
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

public class IssueViewGroupStateImpl extends IssueViewGroupImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupState", this);
  }
  @Override
  protected void collectExpectedChildren(final Map<String, Object> expectedChildren, Entity _this) {
    // Issues come from the parent view through its registered behaviour, so the groups track that
    // view's current contents.
    Iterable<Entity> states = QueryOperations.<Entity>selectDistinct(((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "parent"), "IssueView")).getIssues(AssociationSemantics.getToOne(_this, "parent")), "state");
    for (final Entity issueState : Sequence.fromIterable(states)) {
      // Unlike the other groups there is no default name, so a state without a name gets a null
      // key; states sharing a name collapse to the last one put.
      MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(issueState, "name", String.class, null), issueState);
    }
  }
  @Override
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    // Adds the state to the filter's states set; the value must be an IssueState entity.
    DirectedAssociationSemantics.createToMany(filter, "states", DnqUtils.<Entity>cast(value, "IssueState"));
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      // Creates an IssueViewGroupState entity unless one is supplied, then sets it up with the
      // STATE column.
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupState");
    } else {
      entity = _entity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.STATE, parent, owner, entity);
    return entity;
  }
}
