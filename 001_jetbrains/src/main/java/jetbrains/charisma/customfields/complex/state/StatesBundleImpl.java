/*
 * Manages states bundles in the entity store through a singleton that run registers under
 * StatesBundle. That singleton serves the static constructor and every instance method, and each
 * method takes the bundle entity as an argument. State lists are queries over the bundle's
 * elements, sorted by ordinal and optionally filtered to resolved states. New states get the next
 * ordinal, and copying a bundle copies every state into a new bundle created under the given name.
 * The class also supplies the REST path, editor name and request parameter name for such bundles.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Persistent class for bundles of states.
 */
public class StatesBundleImpl extends FieldBundleImpl<Entity> {
  private static String __ENTITY_TYPE__ = "StatesBundle";
  /**
   * Returned by getBundleParameterName; getRestUrl writes the same text as a literal path segment.
   */
  public static final String BUNDLE_PARAMETER_NAME = "stateBundle";

  public StatesBundleImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    return entity;
  }

  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    // Ascending by ordinal, so states with ordinals 0, 2, 1 come out as 0, 1, 2.
    return QueryOperations.query(getElements(entity), "State", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  /**
   * The states in which an issue is resolved, in bundle order.
   */
  public Iterable<Entity> getResolved(Entity entity) {
    // Filters the already sorted sequence, so resolved states keep their ordinal order, and states
    // whose flag is not true are left out.
    return QueryOperations.query(getSorted(entity), "State", new PropertyEqual("isResolved", true));
  }

  @Override
  public Entity createElement(String name, Entity entity) {
    // With a highest ordinal of 4 the new state gets 5, so gaps below the highest ordinal are
    // never reused.
    return StateImpl.constructor(entity, name, getHighestOrdinal(entity) + 1);
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    // The new bundle takes the given name, not the source's name, and its states are copied from
    // getElements rather than getSorted.
    Entity bundleCopy = constructor(name);
    for (Entity child : Sequence.fromIterable(getElements(entity))) {
      ((StateImpl) DnqUtils.getPersistentClassInstance(child, "State")).createCopy(bundleCopy, child);
    }
    return bundleCopy;
  }

  @Override
  public UrlUtil.Url getRestUrl(Entity entity) {
    // The bundle name is added as one path element after admin/customfield/stateBundle, with no
    // query parameters.
    return UrlUtil.getRestPathUri("admin", "customfield", "stateBundle").addPathElements(PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).addQueryParameters();
  }

  @Override
  public String getEditor(Entity entity) {
    return "StatesBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((StatesBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
