/*
 * Converts between raw store values and the wrappers handed to workflow code.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface ValueResolver {

  Object wrap(Object value);

  EntityWrapper wrapEntity(Entity entity);

  Object unwrap(Object wrapper);

}
