/*
 * Groups a view's issues into child views, one per distinct value of a grouping column; the group
 * holds no issues itself. update asks the subtype's collectExpectedChildren for a name-to-value
 * map, deletes children whose name is no longer expected, and for each missing name creates a
 * child view whose filter the subtype's adjustFilter narrows. These calls go through the
 * implementation registered for the entity in run, so subclass overrides take effect. createGroup
 * picks the subtype constructor for a grouping column.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewGroupImpl extends IssueViewImpl {
  @Override
  public void run() {
    // Registers this object as the behaviour for IssueViewGroup entities; subclasses register
    // their own type the same way, which is what the getPersistentClassInstance lookups in update
    // rely on.
    DnqUtils.setPersistentClassInstance("IssueViewGroup", this);
  }
  @Override
  public Entity copyAndAddSimpleFilter(Entity filter, Entity owner, Entity entity) {
    // Copying a filter into a group is refused in every case; when an entity is given it is
    // attached to the validation error, hence the cast to TransientEntity.
    if (EntityOperations.equals(entity, null)) {
      throw new ConstraintsValidationException(new UserConstraintValidationException("Not supported"));
    } else {
      throw new ConstraintsValidationException(new UserConstraintValidationException("Not supported", (TransientEntity) entity));
    }
  }
  @Override
  public int getIssuesCount(Entity entity) {
    // A group shows no issues of its own, so the count is zero and each issue query below returns
    // an empty list.
    return 0;
  }
  @Override
  public Iterable<Entity> getIssues(Entity entity) {
    return ListSequence.fromList(new ArrayList<Entity>());
  }
  @Override
  public Iterable<Entity> getIssues(String quickSearch, Entity userFilter, Entity entity) {
    return ListSequence.fromList(new ArrayList<Entity>());
  }
  @Override
  protected Iterable<Entity> getIssuesInternal(Entity entity) {
    return ListSequence.fromList(new ArrayList<Entity>());
  }
  @Override
  public String getTypeName(Entity entity) {
    return "group";
  }
  /**
   * Needs a current transient session, since child views and filters are created in it. The
   * expected map is filled before any child is touched, so if collectExpectedChildren throws, the
   * children stay as they were.
   */
  public void update(Entity _this) {
    final Map<String, Object> expectedChildren = MapSequence.fromMap(new HashMap<String, Object>());
    ((IssueViewGroupImpl) DnqUtils.getPersistentClassInstance(_this, "IssueViewGroup")).collectExpectedChildren(expectedChildren, _this);
    // Kept children are the union, without duplicates, of children matching a non-null children
    // link query and children whose name, or "<no folder>" when unset, is a key of the expected
    // map.
    Iterable<Entity> keepChildren = QueryOperations.<Entity>distinct(QueryOperations.<Entity>union(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.<Entity>getToMany(_this, "children")), "IssueView", new QueryTree.LinkNotNull("children")), Sequence.fromIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.<Entity>getToMany(_this, "children"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return MapSequence.fromMap(expectedChildren).containsKey((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no folder>"));
      }
    })));
    // Every other child is deleted. Example: with expected keys Major and Minor and children Major
    // and Old, where Old matches neither part of the union, Old is removed.
    Iterable<Entity> oldChildren = QueryOperations.<Entity>exclude(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.<Entity>getToMany(_this, "children")), keepChildren);
    for (Entity oldIssueFolder : Sequence.fromIterable(oldChildren)) {
      EntityOperations.remove(oldIssueFolder);
    }
    Iterable<String> newChildrenNames = Sequence.fromIterable(keepChildren).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no folder>");
      }
    }).distinct();
    for (String folderName : SetSequence.fromSet(MapSequence.fromMap(expectedChildren).keySet())) {
      // Continuing the example, Major is already present, so only Minor gets a new child view,
      // built from the value stored under Minor.
      if (!(Sequence.fromIterable(newChildrenNames).contains(folderName))) {
        Entity newIssueView = ((IssueViewGroupImpl) DnqUtils.getPersistentClassInstance(_this, "IssueViewGroup")).createChildView(folderName, MapSequence.fromMap(expectedChildren).get(folderName), _this);
        // A reference expression to the group's parent is wrapped in an AND operation and then in
        // a simple filter; adjustFilter then adds the column condition from the same map value.
        Entity viewRef = IssueFilterViewRefExprImpl.constructor(newIssueView, null, AssociationSemantics.getToOne(_this, "parent"), null);
        Entity andOp = IssueFilterAndOpImpl.constructor(newIssueView, viewRef, null);
        Entity filter = IssueSimpleFilterExprImpl.constructor(null, andOp, null);
        ((IssueViewGroupImpl) DnqUtils.getPersistentClassInstance(_this, "IssueViewGroup")).adjustFilter(filter, MapSequence.fromMap(expectedChildren).get(folderName), _this);
      }
    }
  }
  /**
   * Subclasses override this and adjustFilter; the base versions reject a null entity with a
   * NullPointerException and otherwise throw UnsupportedOperationException.
   */
  protected void collectExpectedChildren(Map<String, Object> expectedChildren, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }

    throw new UnsupportedOperationException("Abstract method called.");
  }
  protected void adjustFilter(Entity filter, Object value, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }

    throw new UnsupportedOperationException("Abstract method called.");
  }
  protected Entity createChildView(String name, Object value, Entity _this) {
    // The value is ignored here: the child is a filtered view named after the key, parented to
    // this group and owned by CurrentUserResidence.getResident().
    return IssueViewWithFilterImpl.constructor(name, _this, CurrentUserResidence.getResident(), null);
  }
  protected void clearChildren(Entity _this) {
    // Removes children one at a time, fetching the first child again after each removal rather
    // than iterating a collection the removals change; returns at once when there are none.
    while (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.<Entity>getToMany(_this, "children"))))) {
      EntityOperations.remove(QueryOperations.<Entity>getFirst(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.<Entity>getToMany(_this, "children"))));
    }
  }
  @Override
  protected boolean containsIssueInternal(Entity issue, Entity entity) {
    return false;
  }
  protected static Entity constructor(IssueViewGroupingColumn column, Entity parent, Entity owner, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      // Subtype constructors pass their own new entity so it keeps its concrete type; only a call
      // without one creates a plain IssueViewGroup. The name is "Group By " followed by the
      // column's name field.
      entity = DnqUtils.getCurrentTransientSession().newEntity("IssueViewGroup");
    } else {
      entity = _entity;
    }
    IssueViewImpl.constructor("Group By " + column.name, parent, owner, entity);
    return entity;
  }
  public static Entity createGroup(IssueViewGroupingColumn column, Entity parent, Entity owner) {
    // Each of the thirteen listed columns maps to its subtype constructor with no existing entity;
    // an unlisted value reaches the IllegalArgumentException, and a null column makes the switch
    // throw NullPointerException.
    switch (column) {
      case ASSIGNEE:
        return IssueViewGroupAssigneeImpl.constructor(parent, owner, null);
      case SUBSYSTEM:
        return IssueViewGroupSubsystemImpl.constructor(parent, owner, null);
      case PRIORITY:
        return IssueViewGroupPriorityImpl.constructor(parent, owner, null);
      case RESOLVED_STATE:
        return IssueViewGroupResolvedStateImpl.constructor(parent, owner, null);
      case PROJECT:
        return IssueViewGroupProjectImpl.constructor(parent, owner, null);
      case REPORTER:
        return IssueViewGroupReporterImpl.constructor(parent, owner, null);
      case STATE:
        return IssueViewGroupStateImpl.constructor(parent, owner, null);
      case TYPE:
        return IssueViewGroupTypeImpl.constructor(parent, owner, null);
      case CREATED:
        return IssueViewGroupCreatedImpl.constructor(parent, owner, null);
      case UPDATED:
        return IssueViewGroupUpdatedImpl.constructor(parent, owner, null);
      case RESOLVED:
        return IssueViewGroupResolvedImpl.constructor(parent, owner, null);
      case AFFECTS_VERSION:
        return IssueViewGroupAffectsVersionImpl.constructor(parent, owner, null);
      case FIXED_VERSION:
        return IssueViewGroupFixVersionImpl.constructor(parent, owner, null);
    }
    throw new IllegalArgumentException("Unknown column [" + column + "]");
  }
}
