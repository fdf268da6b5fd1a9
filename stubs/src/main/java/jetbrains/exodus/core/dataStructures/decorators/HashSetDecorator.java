// Stand-in for the entity store library: a set that starts empty and cheap.
package jetbrains.exodus.core.dataStructures.decorators;

import java.util.Collection;

public class HashSetDecorator<E> extends java.util.HashSet<E> {
  public HashSetDecorator() {
    super(4);
  }

  public HashSetDecorator(Collection<? extends E> c) {
    super(c);
  }
}
