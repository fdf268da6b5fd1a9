/*
 * Gives owned-field bundles their entity behavior: creating, copying, sorting, adding values and
 * building REST URLs. run registers this instance as the persistent class for "OwnedFieldBundle",
 * and the static constructor looks that instance up again. run must therefore have been called
 * before any bundle is created. Element creation and copying delegate to OwnedFieldImpl, which
 * makes each value in the bundle.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class OwnedFieldBundleImpl extends FieldBundleImpl<Entity> {
  private static String __ENTITY_TYPE__ = "OwnedFieldBundle";
  public static final String BUNDLE_PARAMETER_NAME = "ownedFieldBundle";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    return entity;
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    Entity bundleCopy = constructor(name);
    // Copies each value into the new bundle through OwnedFieldImpl, so the copy holds its own
    // values rather than sharing the source's.
    for (Entity child : Sequence.fromIterable(getElements(entity))) {
      ((OwnedFieldImpl) DnqUtils.getPersistentClassInstance(child, "OwnedField")).createCopy(bundleCopy, child);
    }
    return bundleCopy;
  }

  @Override
  public UrlUtil.Url getRestUrl(Entity entity) {
    // Yields admin/customfield/ownedFieldBundle/{name}, the same path the resource's GET, POST and
    // DELETE handlers accept.
    return UrlUtil.getRestPathUri("admin", "customfield", "ownedFieldBundle").addPathElements(PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).addQueryParameters();
  }

  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    return QueryOperations.query(this.getElements(entity), "OwnedField", new SortByProperty(null, "name", true));
  }

  @Override
  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  @Override
  public Entity createElement(String name, Entity entity) {
    // New values are placed after the highest existing ordinal, matching the single-field PUT in
    // the REST resource.
    return OwnedFieldImpl.constructor(entity, name, getHighestOrdinal(entity) + 1);
  }

  @Override
  public String getEditor(Entity entity) {
    return "OwnedFieldsBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  /**
   * Resolves the instance registered by run; before that registration there is no instance to cast
   * and call.
   */
  public static Entity constructor(String name) {
    return ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
