/*
 * Defines the callbacks that EventsMultiplexer drives: each phase has added, updated and removed
 * methods. Updates receive the pre-change snapshot and the current entity, and removals receive
 * the snapshot.
 */
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * Told of added, updated and removed entities: before the session's constraints are checked,
 * before it is flushed, after it is flushed, and after commit in another thread.
 */
public interface IEntityListener<T extends Entity> {
  void addedSyncBeforeConstraints(T added);

  void updatedSyncBeforeConstraints(T old, T current);

  void removedSyncBeforeConstraints(T removed);

  void addedSyncBeforeFlush(T added);

  void updatedSyncBeforeFlush(T old, T current);

  void removedSyncBeforeFlush(T removed);

  void addedSync(T added);

  void updatedSync(T old, T current);

  void removedSync(T removed);

  void addedAsync(T added);

  void updatedAsync(T old, T current);

  void removedAsync(T removed);
}
