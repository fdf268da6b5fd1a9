/*
 * Exposes an issue's merged history to workflow code as a read-only, multi-valued "history"
 * property. Reads go through get and has, and both ask the issue's persistent class for its merged
 * history list. Every write or change-tracking call throws UnsupportedOperationException, so
 * callers may only read this property.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.jetbrains.annotations.Nullable;

public class HistoryValueResolver extends ValueResolverImpl implements PropertyValueResolver {
  public HistoryValueResolver(IterableWrapperFactory iterableWrapperFactory) {
    super(iterableWrapperFactory);
  }

  public Class getType() {
    return Iterable.class;
  }

  public String getTypeName() {
    return "Issue";
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isMultiple() {
    return true;
  }

  /**
   * Returns null for any name, so no sub-property can be resolved through history.
   */
  @Nullable
  public PropertyValueResolver resolveProperty(String propName) {
    return null;
  }

  public String getPropertyName() {
    return "history";
  }

  /**
   * Rebuilds the merged history on every call and wraps the resulting list together with this
   * resolver. Nothing is kept between calls.
   */
  public Object get(Entity object) {
    List<Entity> entities = ((IssueImpl)DnqUtils.getPersistentClassInstance(DnqUtils.as(object, "Issue"), "Issue")).getMergedHistory(DnqUtils.as(object, "Issue"));
    return IMMUTABLE_WRAPPER_FACTORY.getMutableIterableWrapper(object, this, entities);
  }

  /**
   * Recomputes the same merged history as get and reports true when it holds at least one entry.
   */
  public boolean has(Entity object) {
    return !QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance(DnqUtils.as(object, "Issue"), "Issue")).getMergedHistory(DnqUtils.as(object, "Issue")));
  }

  public ImmutableIterableWrapper getAddedLinks(TransientEntity object) {
    throw new UnsupportedOperationException("Can't get added links for history");
  }

  public ImmutableIterableWrapper getRemovedLinks(TransientEntity object) {
    throw new UnsupportedOperationException("Can't get removed links for history");
  }

  public Object getOldValue(TransientEntity object) {
    throw new UnsupportedOperationException("Can't get old value for history");
  }

  public boolean isChanged(TransientEntity object) {
    throw new UnsupportedOperationException("Can't check whether the history is changed");
  }

  /**
   * Grants access to every user for both reads and writes, although writes still fail in set.
   */
  public boolean isAccessible(Entity object, Entity currentUser, boolean forWrite) {
    return true;
  }

  public void set(Entity object, Object value) {
    throw new UnsupportedOperationException("Can't set new value for history");
  }
}
