/*
 * Limits an iterable lazily: each iterator() call wraps a fresh source iterator in a new
 * TakeIterator, so every pass starts counting from zero.
 */
package jetbrains.youtrack.agile.sprint.dto;

/**
 * The first max elements of a source (see IterableExt.take).
 */
public class TakeIterable<T> implements Iterable<T> {
  private final Iterable<? extends T> source;
  private final int max;

  public TakeIterable(Iterable<? extends T> source, int max) {
    this.source = source;
    this.max = max;
  }

  public TakeIterator<T> iterator() {
    return new TakeIterator<T>(source.iterator(), max);
  }
}
