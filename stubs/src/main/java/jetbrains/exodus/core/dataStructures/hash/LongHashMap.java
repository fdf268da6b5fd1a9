// Stand-in for the entity store library: hash map (LongHashMap).
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashMap<V> extends java.util.HashMap<Long, V> {
  public LongHashMap() {
  }

  public LongHashMap(int capacity) {
    super(capacity);
  }

  public LongHashMap(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }
}
