// Stand-in for the entity store library: hash set (LongHashSet).
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashSet extends java.util.HashSet<Long> {
  public LongHashSet() {
  }

  public LongHashSet(int capacity) {
    super(capacity);
  }

  public LongHashSet(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }

  public boolean add(long value) {
    return super.add(value);
  }

  public boolean contains(long value) {
    return super.contains(value);
  }
}
