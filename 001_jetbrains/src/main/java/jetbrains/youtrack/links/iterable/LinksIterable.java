/*
 * Walks the to-many associations of an issue that are named by the map keys. For each entity
 * reached, it looks up which association produced it to get a link prototype and direction, then
 * hands these to a subclass's transform. The underlying iterable is built once in the constructor,
 * and each iterator() call wraps a new iterator over it.
 */
package jetbrains.youtrack.links.iterable;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.links.persistent.Link_Direction;

public abstract class LinksIterable<T> implements Iterable<T> {

  /**
   * Keys are association names; each value gives the prototype and outward flag for that name.
   */
  private Map<String, Link_Direction> associations;
  private Iterable<Entity> sourceIterable;
  protected final Entity fromIssue;

  public LinksIterable(final Entity fromIssue, final Map<String, Link_Direction> associations) {
    this.associations = associations;
    this.fromIssue = fromIssue;
    this.sourceIterable = AssociationSemantics.getToMany(fromIssue, MapSequence.fromMap(associations).keySet());
  }


  public Iterator<T> iterator() {
    // The cast requires the multi-name getToMany to return an iterator that can report the
    // association of the current element.
    final EntityIteratorWithPropId sourceIterator = (EntityIteratorWithPropId) sourceIterable.iterator();
    return new Iterator<T>() {
      public boolean hasNext() {
        return sourceIterator.hasNext();
      }

      public T next() {
        Entity oppIssue = sourceIterator.next();
        // Read after next(), so it names the association through which oppIssue was reached.
        final String currentLinkName = sourceIterator.currentLinkName();
        final Link_Direction direction = MapSequence.fromMap(associations).get(currentLinkName);
        return transform(oppIssue, direction.linkPrototype(), direction.outward());
      }

      public void remove() {
        sourceIterator.remove();
      }
    };
  }

  /**
   * Maps a reached issue, plus its association's prototype and direction, to the element type.
   */
  protected abstract T transform(final Entity targetIssue, final Entity linkPrototype, final boolean outward);
}
