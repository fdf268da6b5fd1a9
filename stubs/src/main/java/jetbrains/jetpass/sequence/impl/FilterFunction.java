// Stand-in for the sign-in server's client library: lazy sequences over item collections.
package jetbrains.jetpass.sequence.impl;

public abstract class FilterFunction<T> {

    public abstract boolean matches(T element);
}
