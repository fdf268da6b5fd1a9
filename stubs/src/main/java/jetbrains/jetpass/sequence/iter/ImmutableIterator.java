// Stand-in for the sign-in server's client library: lazy sequences over item collections.
package jetbrains.jetpass.sequence.iter;

import java.util.Iterator;

public abstract class ImmutableIterator<T> implements Iterator<T> {

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Immutable iterator");
    }
}
