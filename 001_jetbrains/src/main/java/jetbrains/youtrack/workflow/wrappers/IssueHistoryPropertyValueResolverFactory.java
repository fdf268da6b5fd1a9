/*
 * Maps the issue "history" property to a new HistoryValueResolver on each create call. The
 * project, metadata and property name arguments are ignored, because the resolver reads only the
 * issue it is given.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public class IssueHistoryPropertyValueResolverFactory implements SpecificPropertyValueResolverFactory {
  public String getTypeName() {
    return "Issue";
  }

  public String getPropertyName() {
    return "history";
  }

  public PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity project, EntityMetaData entityMetaData, String propertyName) {
    return new HistoryValueResolver(iterableWrapperFactory);
  }
}
