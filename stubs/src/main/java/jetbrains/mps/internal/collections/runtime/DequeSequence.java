// Stand-in for the code generator's collections runtime (not the original library): wraps a deque used as a stack; changes go to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractCollection;
import java.util.Iterator;
import jetbrains.mps.internal.collections.runtime.backports.Deque;

public class DequeSequence<T> extends AbstractCollection<T> implements ICollectionSequence<T>, Deque<T> {
  private final java.util.Deque<T> deque;
  protected DequeSequence(java.util.Deque<T> deque) {
    this.deque = deque;
  }
  public static <T> DequeSequence<T> fromDeque(java.util.Deque<T> deque) {
    return (deque instanceof DequeSequence ? (DequeSequence<T>) deque : new DequeSequence<T>(deque));
  }
  public T pushElement(T element) {
    deque.push(element);
    return element;
  }
  public T popElement() {
    return deque.pop();
  }
  public Iterator<T> iterator() {
    return deque.iterator();
  }
  public int size() {
    return deque.size();
  }
  public boolean add(T t) {
    return deque.add(t);
  }
  public boolean remove(Object o) {
    return deque.remove(o);
  }
  public boolean contains(Object o) {
    return deque.contains(o);
  }
  public void clear() {
    deque.clear();
  }
  public void addFirst(T t) {
    deque.addFirst(t);
  }
  public void addLast(T t) {
    deque.addLast(t);
  }
  public boolean offerFirst(T t) {
    return deque.offerFirst(t);
  }
  public boolean offerLast(T t) {
    return deque.offerLast(t);
  }
  public T removeFirst() {
    return deque.removeFirst();
  }
  public T removeLast() {
    return deque.removeLast();
  }
  public T pollFirst() {
    return deque.pollFirst();
  }
  public T pollLast() {
    return deque.pollLast();
  }
  public T getFirst() {
    return deque.getFirst();
  }
  public T getLast() {
    return deque.getLast();
  }
  public T peekFirst() {
    return deque.peekFirst();
  }
  public T peekLast() {
    return deque.peekLast();
  }
  public boolean removeFirstOccurrence(Object o) {
    return deque.removeFirstOccurrence(o);
  }
  public boolean removeLastOccurrence(Object o) {
    return deque.removeLastOccurrence(o);
  }
  public boolean offer(T t) {
    return deque.offer(t);
  }
  public T remove() {
    return deque.remove();
  }
  public T poll() {
    return deque.poll();
  }
  public T element() {
    return deque.element();
  }
  public T peek() {
    return deque.peek();
  }
  public void push(T t) {
    deque.push(t);
  }
  public T pop() {
    return deque.pop();
  }
  public Iterator<T> descendingIterator() {
    return deque.descendingIterator();
  }
}
