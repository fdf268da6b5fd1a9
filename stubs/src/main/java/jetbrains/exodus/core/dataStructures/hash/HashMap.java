// Stand-in for the entity store library: hash map (HashMap).
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
  public HashMap() {
  }

  public HashMap(int capacity) {
    super(capacity);
  }

  public HashMap(int capacity, float loadFactor) {
    super(capacity, loadFactor);
  }
}
