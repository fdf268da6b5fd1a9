/*
 * Gives every IEntityListener callback an empty body, so a listener registered with
 * EventsMultiplexer can extend it and override only the phases and change kinds it needs.
 */
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * An entity listener that ignores every event; subclasses override the ones they need.
 */
public class EntityAdapter<T extends Entity> implements IEntityListener<T> {
  public void addedSyncBeforeConstraints(T added) {
  }

  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  public void removedSyncBeforeConstraints(T removed) {
  }

  public void addedSyncBeforeFlush(T added) {
  }

  public void updatedSyncBeforeFlush(T old, T current) {
  }

  public void removedSyncBeforeFlush(T removed) {
  }

  public void addedSync(T added) {
  }

  public void updatedSync(T old, T current) {
  }

  public void removedSync(T removed) {
  }

  /**
   * Async callbacks run on the multiplexer's job thread; an exception thrown there is logged, not
   * propagated.
   */
  public void addedAsync(T added) {
  }

  public void updatedAsync(T old, T current) {
  }

  public void removedAsync(T removed) {
  }
}
