// Stand-in for the entity store library: a map that starts empty and cheap.
package jetbrains.exodus.core.dataStructures.decorators;

public class HashMapDecorator<K, V> extends java.util.HashMap<K, V> {
  public HashMapDecorator() {
    super(4);
  }
}
