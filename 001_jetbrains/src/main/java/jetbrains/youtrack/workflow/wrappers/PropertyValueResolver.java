/*
 * Contract for reading, writing and tracking changes of one named entity property, scalar or link.
 * The link-set, old-value and change methods take transient entities, which carry the changes made
 * in the current transaction.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;

public interface PropertyValueResolver extends TypedValueResolver {

  String getPropertyName();

  Object get(Entity value);

  boolean has(Entity value);

  ImmutableIterableWrapper getAddedLinks(TransientEntity value);

  ImmutableIterableWrapper getRemovedLinks(TransientEntity value);

  Object getOldValue(TransientEntity entity);

  boolean isChanged(TransientEntity entity);

  boolean isAccessible(Entity ownerEntity, Entity userEntity, boolean forExternalAccess);

  void set(Entity value, Object propertyValue);
}
