/*
 * Exposes an issue's in-memory events as a re-iterable sequence of merged packs produced by
 * MergeReverseIterator.
 */
package jetbrains.charisma.event;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class MergeMethods {
  public static Iterable<MergedEvents> getReverseMergedEvents(Entity entity) {
    final Entity issue = entity;
    return new Iterable<MergedEvents>() {
      // Each call reloads the in-memory events, so every iteration starts from a fresh iterator.
      public Iterator<MergedEvents> iterator() {
        return new MergeReverseIterator(Sequence.<Event>fromIterable(EventMethods.getInMemoryEvents(issue)).iterator());
      }
    };
  }

}
