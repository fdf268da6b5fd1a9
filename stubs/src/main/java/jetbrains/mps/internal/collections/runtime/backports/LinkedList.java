// Stand-in for the code generator's collections runtime (not the original library): its own linked list, here the JDK's.
package jetbrains.mps.internal.collections.runtime.backports;

public class LinkedList<T> extends java.util.LinkedList<T> implements Deque<T> {
}
