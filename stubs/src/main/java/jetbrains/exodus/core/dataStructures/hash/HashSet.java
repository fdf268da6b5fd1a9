// Stand-in for the entity store library: hash set (HashSet).
package jetbrains.exodus.core.dataStructures.hash;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }

  public HashSet(int capacity) {
    super(capacity);
  }

  public HashSet(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }

  public HashSet(java.util.Collection<? extends E> collection) {
    super(collection);
  }
}
