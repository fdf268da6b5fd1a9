/*
 * Groups a view's issues by project: the expected children are the distinct projects among the
 * parent view's issues, keyed by project name, and each new child's filter is limited to that
 * project.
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

public class IssueViewGroupProjectImpl extends IssueViewGroupImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("IssueViewGroupProject", this);
  }
  @Override
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity _this) {
    // Issues come from the parent view through its registered behaviour, so the groups track that
    // view's current contents.
    Iterable<Entity> projects = QueryOperations.<Entity>selectDistinct(((IssueViewImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "parent"), "IssueView")).getIssues(AssociationSemantics.getToOne(_this, "parent")), "project");
    for (final Entity project : Sequence.fromIterable(projects)) {
      // A project without a name is keyed "<undefined>"; projects sharing a key collapse to the
      // last one put, giving a single child.
      MapSequence.fromMap(expectedChildren).put((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"), project);
    }
  }
  @Override
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    // Adds the project to the filter's projects set; the value must be a Project entity.
    DirectedAssociationSemantics.createToMany(filter, "projects", DnqUtils.<Entity>cast(value, "Project"));
  }
  public static Entity constructor(Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      // Creates an IssueViewGroupProject entity unless one is supplied, then sets it up with the
      // PROJECT column.
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroupProject");
    } else {
      entity = _entity;
    }
    IssueViewGroupImpl.constructor(IssueViewGroupingColumn.PROJECT, parent, owner, entity);
    return entity;
  }
}
