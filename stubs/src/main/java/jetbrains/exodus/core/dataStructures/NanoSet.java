// Stand-in for the entity store library: a set of one element that may grow.
package jetbrains.exodus.core.dataStructures;

public class NanoSet<E> extends java.util.LinkedHashSet<E> {
  public NanoSet(E element) {
    super(2);
    add(element);
  }
}
