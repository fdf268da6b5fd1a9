// Stand-in for the entity store library: a priority queue keeping insertion order among equal priorities; an element is held once.
package jetbrains.exodus.core.dataStructures;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class StablePriorityQueue<P extends Comparable<? super P>, E> {
  private final TreeMap<P, LinkedHashMap<E, E>> byPriority = new TreeMap<P, LinkedHashMap<E, E>>();
  private final Map<E, P> priorities = new java.util.HashMap<E, P>();

  public int size() {
    return priorities.size();
  }

  public boolean isEmpty() {
    return priorities.isEmpty();
  }

  /**
   * Adds the element with the priority; returns the equal element that was already queued (it is
   * replaced), or null.
   */
  public E push(P priority, E element) {
    E old = null;
    P oldPriority = priorities.get(element);
    if (oldPriority != null) {
      LinkedHashMap<E, E> level = byPriority.get(oldPriority);
      old = level.remove(element);
      if (level.isEmpty()) {
        byPriority.remove(oldPriority);
      }
    }
    LinkedHashMap<E, E> level = byPriority.get(priority);
    if (level == null) {
      level = new LinkedHashMap<E, E>();
      byPriority.put(priority, level);
    }
    level.put(element, element);
    priorities.put(element, priority);
    return old;
  }

  /**
   * The element of highest priority, first queued among equals.
   */
  public Pair<P, E> peekPair() {
    if (byPriority.isEmpty()) {
      return null;
    }
    Map.Entry<P, LinkedHashMap<E, E>> top = byPriority.lastEntry();
    return new Pair<P, E>(top.getKey(), top.getValue().keySet().iterator().next());
  }

  public E peek() {
    Pair<P, E> pair = peekPair();
    return pair == null ? null : pair.getSecond();
  }

  public E pop() {
    Pair<P, E> pair = peekPair();
    if (pair == null) {
      return null;
    }
    remove(pair.getSecond());
    return pair.getSecond();
  }

  public boolean remove(E element) {
    P priority = priorities.remove(element);
    if (priority == null) {
      return false;
    }
    LinkedHashMap<E, E> level = byPriority.get(priority);
    level.remove(element);
    if (level.isEmpty()) {
      byPriority.remove(priority);
    }
    return true;
  }

  public void clear() {
    byPriority.clear();
    priorities.clear();
  }
}
