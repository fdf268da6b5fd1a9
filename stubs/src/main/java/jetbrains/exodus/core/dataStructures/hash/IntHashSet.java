// Stand-in for the entity store library: hash set (IntHashSet).
package jetbrains.exodus.core.dataStructures.hash;

public class IntHashSet extends java.util.HashSet<Integer> {
  public IntHashSet() {
  }

  public IntHashSet(int capacity) {
    super(capacity);
  }

  public IntHashSet(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }

  public boolean add(int key) {
    return super.add(key);
  }

  public boolean contains(int key) {
    return super.contains(key);
  }
}
