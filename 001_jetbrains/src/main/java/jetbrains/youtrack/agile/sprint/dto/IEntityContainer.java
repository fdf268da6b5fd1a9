package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.exodus.database.Entity;

/**
 * Exposes a persistent entity and its local id, used to look rows up.
 */
public interface IEntityContainer<T extends Entity> {
  T getEntity();

  long getEntityLocalId();
}
