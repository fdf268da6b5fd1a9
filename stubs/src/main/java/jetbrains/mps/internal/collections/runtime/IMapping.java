// Stand-in for the code generator's collections runtime (not the original library): one key/value pair of a map sequence.
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();
  V value();
  V value(V value);
}
