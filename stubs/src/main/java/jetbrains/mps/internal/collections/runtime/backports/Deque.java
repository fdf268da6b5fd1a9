// Stand-in for the code generator's collections runtime (not the original library): its own deque type, here the JDK's.
package jetbrains.mps.internal.collections.runtime.backports;

public interface Deque<T> extends java.util.Deque<T> {
}
