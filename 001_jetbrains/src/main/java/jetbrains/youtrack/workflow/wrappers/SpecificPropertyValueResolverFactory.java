/*
 * Describes a factory that builds a property value resolver for a single entity type and property
 * name pair, which ValueResolveUtil indexes by those two names.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public interface SpecificPropertyValueResolverFactory {
  String getTypeName();

  String getPropertyName();

  PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity project, EntityMetaData entityMetaData, String propertyName);
}
