/*
 * A source of cached, editable collection wrappers for an entity's multi-value property.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.workflow.wrappers.WorkflowSequence;

public interface IterableWrapperFactory {
  WorkflowSequence getMutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iter);
}
