/*
 * A static-only helper whose take wraps any iterable in a TakeIterable that stops after max
 * elements.
 */
package jetbrains.youtrack.agile.sprint.dto;

/**
 * Helpers over board iterables.
 */
public class IterableExt {
  private IterableExt() {
  }

  public static <T> TakeIterable<T> take(Iterable<? extends T> source, int max) {
    return new TakeIterable<T>(source, max);
  }
}
