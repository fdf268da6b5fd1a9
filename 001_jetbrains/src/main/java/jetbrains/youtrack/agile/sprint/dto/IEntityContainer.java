/*
 * Gives access to a wrapped persistent entity and its local numeric id.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.exodus.entitystore.Entity;

public interface IEntityContainer<T extends Entity> {
  T getEntity();

  long getEntityLocalId();
}
