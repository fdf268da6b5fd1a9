// Stand-in for the entity store library: hash map (IntHashMap).
package jetbrains.exodus.core.dataStructures.hash;

public class IntHashMap<V> extends java.util.HashMap<Integer, V> {
  public IntHashMap() {
  }

  public IntHashMap(int capacity) {
    super(capacity);
  }

  public IntHashMap(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }
}
