/*
 * Groups a view's issues by reporter: the expected children are the distinct reporters of the
 * parent view's issues, keyed by their visible name with login, and each new child's filter is
 * limited to that reporter.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupReporterImpl extends IssueViewGroupImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupReporter", this);
  }
  @Override
  protected void collectExpectedChildren(final Map<String, Object> expectedChildren, Entity _this) {
    // Issues are fetched through the parent view's registered behaviour, so the groups follow that
    // view's current contents.
    Iterable<Entity> reporters = QueryOperations.<Entity>selectDistinct(((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "parent"), "IssueView")).getIssues(AssociationSemantics.getToOne(_this, "parent")), "reporter");
    for (final Entity user : Sequence.fromIterable(reporters)) {
      // The key comes from UserImpl.getVisibleNameWithLogin; two reporters yielding the same text
      // share one entry, the last one put.
      MapSequence.fromMap(expectedChildren).put(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user), user);
    }
  }
  @Override
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    // The value must be a User entity; it is added to the filter's reporters set.
    final Entity reporter = DnqUtils.<Entity>cast(value, "User");
    DirectedAssociationSemantics.createToMany(filter, "reporters", reporter);
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupReporter");
    } else {
      entity = _entity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.REPORTER, parent, owner, entity);
    return entity;
  }
}
