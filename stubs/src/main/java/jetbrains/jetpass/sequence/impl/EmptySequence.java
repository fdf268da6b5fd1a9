// Stand-in for the sign-in server's client library: lazy sequences over item collections.
package jetbrains.jetpass.sequence.impl;

import java.util.Collections;

public class EmptySequence<T> extends IterableSequence<T> {
    private static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
        super(Collections.<T>emptyList());
    }

    public static <T> EmptySequence<T> getInstance() {
        return (EmptySequence<T>) INSTANCE;
    }
}
