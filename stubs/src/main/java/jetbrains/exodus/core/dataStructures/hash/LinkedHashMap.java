// Stand-in for the entity store library: hash map (LinkedHashMap).
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
  public LinkedHashMap() {
  }

  public LinkedHashMap(int capacity) {
    super(capacity);
  }

  public LinkedHashMap(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }
}
