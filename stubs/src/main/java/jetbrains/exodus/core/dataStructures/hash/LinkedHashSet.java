// Stand-in for the entity store library: hash set (LinkedHashSet).
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashSet<E> extends java.util.LinkedHashSet<E> {
  public LinkedHashSet() {
  }

  public LinkedHashSet(int capacity) {
    super(capacity);
  }

  public LinkedHashSet(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }
}
