/*
 * Reads and writes an entity-to-entity link for workflow code, treating the association end given
 * at construction as the source end and its opposite as the target end. Reads return one wrapped
 * target or a mutable wrapper over all targets, depending on the source end's cardinality, and
 * links to Issue entities are filtered of deleted issues. Old values are rebuilt from the
 * transient entity's added and removed links. Writes check read-only status, then pick a nested
 * accessor by association end type so each kind of link is changed through its matching semantics
 * helper.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

public class ReferencePropertyValueResolver extends EntityValueResolver implements PropertyValueResolver {

  /**
   * Its name is the link name used by every read and write, and its opposite end supplies the
   * reverse link name.
   */
  private AssociationEndMetaData associationEndMetaData;

  public ReferencePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, AssociationEndMetaData associationEndMetaData, EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver);
    this.associationEndMetaData = associationEndMetaData;
  }

  @Override
  public String getPropertyName() {
    return associationEndMetaData.getName();
  }

  @Override
  public Object get(Entity value) {
    // For a multi-valued end the wrapper is bound to this resolver and the source entity, so its
    // edits can come back into set as a change set.
    if (getSourceEnd().getCardinality().isMultiple()) {
      return iterableWrapperFactory.getMutableIterableWrapper(value, this, getTargets(value));
    } else {
      return wrapEntity(getTarget(value));
    }
  }

  /**
   * Returns the single linked entity, or null when there is none or when the target type is Issue
   * and that issue's deleted flag is true.
   */
  private Entity getTarget(Entity entity) {
    Entity target = AssociationSemantics.<Entity>getToOne(entity, getSourceToTarget());
    // Short-circuiting means the cast to Issue and the deleted flag read run only for a non-null
    // target whose end type is Issue.
    if (!EntityOperations.<Entity>equals(target, null) && nullSafeEquals(associationEndMetaData.getOppositeEntityMetaData().getType(), "Issue") && (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(target, "Issue"), "deleted", Boolean.class, null)) {
      return null;
    }
    return target;
  }

  private Iterable<Entity> getTargets(Entity entity) {
    Iterable<Entity> targets = AssociationSemantics.<Entity>getToMany(entity, getSourceToTarget());
    // Only Issue targets go through the issue helper, which drops drafts and deleted issues; links
    // to other types are returned as stored.
    if (nullSafeEquality(associationEndMetaData.getOppositeEntityMetaData().getType(), "Issue")) {
      return IssueImpl.excludeDraftsAndDeleted(targets);
    } else {
      return targets;
    }
  }

  @Override
  public boolean has(Entity value) {
    // Emptiness is judged after filtering, so a link holding only deleted or draft issues counts
    // as absent.
    if (getSourceEnd().getCardinality().isMultiple()) {
      return !QueryOperations.isEmpty(getTargets(value));
    } else {
      return !EntityOperations.<Entity>equals(getTarget(value), null);
    }
  }

  @Override
  public ImmutableIterableWrapper getAddedLinks(TransientEntity value) {
    // Returns the raw added links from the transient entity, without the issue filtering that get
    // applies.
    return wrapImmutableIterable(value.getAddedLinks(getSourceToTarget()));
  }

  @Override
  public ImmutableIterableWrapper getRemovedLinks(TransientEntity value) {
    return wrapImmutableIterable(value.getRemovedLinks(getSourceToTarget()));
  }

  @Override
  public Object getOldValue(TransientEntity entity) {
    // The previous set is rebuilt as removed links plus current links minus added ones; e.g.
    // current {A, C}, added {C}, removed {B} gives {B, A}.
    if (getSourceEnd().getCardinality().isMultiple()) {
      Iterable<Entity> removed = entity.getRemovedLinks(getSourceToTarget());
      Iterable<Entity> added = entity.getAddedLinks(getSourceToTarget());
      Iterable<Entity> current = AssociationSemantics.<Entity>getToMany(entity, getSourceToTarget());
      return wrapImmutableIterable(QueryOperations.<Entity>concat(removed, QueryOperations.<Entity>exclude(current, added)));
    } else {
      // The previous single target is taken as the first entity removed from this link in the
      // transaction.
      Entity old = Sequence.fromIterable(((Iterable<Entity>) entity.getRemovedLinks(getSourceToTarget()))).first();
      return wrapEntity(old);
    }
  }

  @Override
  public boolean isChanged(TransientEntity entity) {
    // Change detection is keyed by the link name, so any add or remove on this link counts.
    return entity.hasChanges(getSourceToTarget());
  }

  @Override
  public boolean isAccessible(Entity ownerEntity, Entity userEntity, boolean forExternalAccess) {
    // No per-user or external-access check is done for reference properties; every call returns
    // true.
    return true;
  }

  @Override
  public void set(Entity source, Object propertyValue) {
    String sourceType = source.getType();
    // The read-only check runs before unwrapping and before any link change, so a refused write
    // leaves the link untouched.
    if (((EntityAccessUtil) ServiceLocator.getBean("entityAccessUtil")).isFieldReadOnly(sourceType, getPropertyName())) {
      throw new UnsupportedOperationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ReferencePropertyValueResolver.Field_{0}_of_type_{1}_is_readonly", getPropertyName(), sourceType));
    }
    // Workflow wrappers are unwrapped here so the accessors receive entities, iterables, change
    // sets or null.
    propertyValue = unwrap(propertyValue);
    AssociationSemanticsAccessor accessor = getAssociationSemanticsAccessor(source);
    if (getSourceEnd().getCardinality().isMultiple()) {
      accessor.setMulti(propertyValue);
    } else {
      accessor.setSingle(propertyValue);
    }
  }

  /**
   * Maps the source end type to an accessor: directed ends, undirected ends split by the target
   * end's cardinality, parent ends, and child ends split the same way; any other end type throws
   * UnsupportedOperationException.
   */
  private AssociationSemanticsAccessor getAssociationSemanticsAccessor(Entity source) {
    AssociationSemanticsAccessor result;
    switch (getSourceEnd().getAssociationEndType()) {
      case DirectedAssociationEnd:
        result = new ReferencePropertyValueResolver.DirectedAssociationSemanticsAccessor(source, getSourceToTarget(), getTypeName());
        break;
      case UndirectedAssociationEnd:
        // A multiple target end means the reverse link can hold many sources, which selects the
        // from-many accessor.
        if (getTargetEnd().getCardinality().isMultiple()) {
          result = new ReferencePropertyValueResolver.UnirectedFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        } else {
          result = new ReferencePropertyValueResolver.UnirectedFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        }
        break;
      case ParentEnd:
        result = new ReferencePropertyValueResolver.ParentAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        break;
      case ChildEnd:
        if (getTargetEnd().getCardinality().isMultiple()) {
          result = new ReferencePropertyValueResolver.ChildFromManyAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        } else {
          result = new ReferencePropertyValueResolver.ChildFromOneAssociationSemanticsAccessor(source, getSourceToTarget(), getTargetToSource(), getTypeName());
        }
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return result;
  }

  private String getSourceToTarget() {
    return getSourceEnd().getName();
  }

  private String getTargetToSource() {
    return getTargetEnd().getName();
  }

  private AssociationEndMetaData getSourceEnd() {
    return associationEndMetaData;
  }

  /**
   * The target end is looked up through the association metadata as the opposite of the stored
   * end.
   */
  private AssociationEndMetaData getTargetEnd() {
    return associationEndMetaData.getAssociationMetaData().getOppositeEnd(associationEndMetaData);
  }

  private static boolean nullSafeEquals(Object obj1, Object obj2) {
    return (obj1 != null ? obj1.equals(obj2) : obj1 == obj2);
  }

  private static boolean nullSafeEquality(Object obj1, Object obj2) {
    return (obj1 != null ? obj1.equals(obj2) : obj1 == obj2);
  }

  /**
   * Base for link writers: it holds the source entity, the link name and a type name used only in
   * error text, and turns whatever value a write receives into calls to the four abstract
   * operations.
   */
  private static abstract class AssociationSemanticsAccessor {

    protected Entity source;
    protected String sourceToTarget;
    protected String targetType;

    public AssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetType) {
      this.source = source;
      this.sourceToTarget = sourceToTarget;
      this.targetType = targetType;
    }

    /**
     * A change set built for this very source entity and link is replayed as a delta; any other
     * value replaces the whole link by clearing it and adding each element.
     */
    public void setMulti(Object entities) {
      MutableIterableWrapper.ChangedIterable changedIterable = asChangedIterable(entities);
      if (changedIterable != null) {
        for (Object added : Sequence.fromIterable(changedIterable.getAdded())) {
          this.add(asEntity(added));
        }
        // Removals run after every addition from the change set.
        for (Object removed : Sequence.fromIterable(changedIterable.getRemoved())) {
          this.remove(asEntity(removed));
        }
      } else {
        // The value is converted before clear, so a value that is neither null nor Iterable throws
        // without emptying the link.
        Iterable<Object> newValues = asIterable(entities);
        this.clear();
        for (Object entity : Sequence.fromIterable(newValues)) {
          this.add(asEntity(entity));
        }
      }
    }

    /**
     * null passes through as a null target; anything that is not an Entity throws
     * UnsupportedOperationException with the localized can't-set message.
     */
    public void setSingle(Object entity) {
      Entity singleEntity = asEntity(entity);
      this.set(singleEntity);
    }

    public abstract void set(Entity entity);

    public abstract void add(Entity entity);

    public abstract void remove(Entity entity);

    public abstract void clear();

    private Entity asEntity(Object object) {
      if (object == null) {
        return null;
      }
      if (object instanceof Entity) {
        return (Entity) object;
      }
      throw new UnsupportedOperationException(getExceptionText(object));
    }

    /**
     * A change set made for another entity or another link name is not used as a delta, so
     * setMulti takes the full replacement path instead.
     */
    private MutableIterableWrapper.ChangedIterable asChangedIterable(Object object) {
      if (object instanceof MutableIterableWrapper.ChangedIterable) {
        MutableIterableWrapper.ChangedIterable changedIterable = (MutableIterableWrapper.ChangedIterable) object;
        if (changedIterable.matchProperty(this.source, this.sourceToTarget)) {
          return changedIterable;
        } else {
          return null;
        }
      }
      return null;
    }

    private Iterable<Object> asIterable(Object object) {
      // null becomes an empty sequence, so setting a multi-valued link to null leaves it cleared.
      if (object == null) {
        return Sequence.fromIterable(Collections.emptyList());
      }
      if (object instanceof Iterable) {
        return (Iterable<Object>) object;
      }
      throw new UnsupportedOperationException(getExceptionText(object));
    }

    private String getExceptionText(Object object) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ReferencePropertyValueResolver.Can_t_set_value_{0}_to_field_{1}_{2}", object, targetType, sourceToTarget);
    }

  }

  /**
   * Writes a one-way link held only on the source side, so no reverse link name is needed.
   */
  private static class DirectedAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    public DirectedAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetType) {
      super(source, sourceToTarget, targetType);
    }

    @Override
    public void set(Entity entity) {
      DirectedAssociationSemantics.setToOne(source, sourceToTarget, entity);
    }

    @Override
    public void add(Entity entity) {
      DirectedAssociationSemantics.createToMany(source, sourceToTarget, entity);
    }

    @Override
    public void remove(Entity entity) {
      DirectedAssociationSemantics.removeToMany(source, sourceToTarget, entity);
    }

    @Override
    public void clear() {
      DirectedAssociationSemantics.clearToMany(source, sourceToTarget);
    }

  }

  /**
   * Undirected link whose reverse end is single; each operation passes both link names so both
   * sides stay in step.
   */
  private static class UnirectedFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    private String targetToSource;

    public UnirectedFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    @Override
    public void set(Entity entity) {
      UndirectedAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void add(Entity entity) {
      UndirectedAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void remove(Entity entity) {
      UndirectedAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void clear() {
      UndirectedAssociationSemantics.clearOneToMany(source, sourceToTarget, targetToSource);
    }

  }

  /**
   * Undirected link whose reverse end holds many sources; add, remove and clear use the
   * many-to-many helpers.
   */
  private static class UnirectedFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    private String targetToSource;

    public UnirectedFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    @Override
    public void set(Entity entity) {
      // A single target is set from the target's side: the new target gets this source through the
      // reverse many-to-one link.
      UndirectedAssociationSemantics.setManyToOne(entity, targetToSource, sourceToTarget, source);
    }

    @Override
    public void add(Entity entity) {
      UndirectedAssociationSemantics.createManyToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void remove(Entity entity) {
      UndirectedAssociationSemantics.removeManyToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void clear() {
      UndirectedAssociationSemantics.clearManyToMany(source, sourceToTarget, targetToSource);
    }

  }

  /**
   * The source is the parent; children are attached and detached through the aggregation helpers
   * with both link names.
   */
  private static class ParentAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    private String targetToSource;

    public ParentAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    @Override
    public void set(Entity entity) {
      AggregationAssociationSemantics.setOneToOne(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void add(Entity entity) {
      AggregationAssociationSemantics.createOneToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void remove(Entity entity) {
      AggregationAssociationSemantics.removeOneToMany(source, sourceToTarget, targetToSource, entity);
    }

    @Override
    public void clear() {
      // Unlike the other operations here, clearing takes only the parent-to-child link name.
      AggregationAssociationSemantics.clearOneToMany(source, sourceToTarget);
    }

  }

  /**
   * The source is the child end and the parent side is single; set links from the new parent's
   * side with the link names swapped.
   */
  private static class ChildFromOneAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    private String targetToSource;

    public ChildFromOneAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    @Override
    public void set(Entity entity) {
      AggregationAssociationSemantics.setOneToOne(entity, targetToSource, sourceToTarget, source);
    }

    @Override
    public void add(Entity value) {
      // Add, remove and clear all throw UnsupportedOperationException, so only setSingle can
      // succeed through this accessor.
      throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Entity value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Like the from-one child accessor, but the parent holds many children, so set uses the
   * many-to-one aggregation helper called on the new parent.
   */
  private static class ChildFromManyAssociationSemanticsAccessor extends AssociationSemanticsAccessor {

    private String targetToSource;

    public ChildFromManyAssociationSemanticsAccessor(Entity source, String sourceToTarget, String targetToSource, String targetType) {
      super(source, sourceToTarget, targetType);
      this.targetToSource = targetToSource;
    }

    @Override
    public void set(Entity entity) {
      AggregationAssociationSemantics.setManyToOne(entity, targetToSource, sourceToTarget, source);
    }

    @Override
    public void add(Entity value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Entity value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }

  }

}
