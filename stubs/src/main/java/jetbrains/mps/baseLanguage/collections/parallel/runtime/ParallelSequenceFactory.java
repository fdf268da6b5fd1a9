// Stand-in for the code generator's runtime (not the original library): makes a sequence meant for
// processing in blocks on several threads. The callers only iterate it (through the collections
// runtime), so it yields the source's elements in order; the block size is kept for that use.
package jetbrains.mps.baseLanguage.collections.parallel.runtime;

import java.util.Iterator;

public class ParallelSequenceFactory {
  public static <T> ParallelSequence<T> newParallelSequence(Iterable<T> source) {
    return new ParallelSequence<T>(source);
  }

  public static class ParallelSequence<T> implements Iterable<T> {
    private final Iterable<T> source;
    private int blockSize = 1;

    public ParallelSequence(Iterable<T> source) {
      this.source = source;
    }

    public ParallelSequence<T> setBlockSize(int blockSize) {
      this.blockSize = blockSize;
      return this;
    }

    public Iterator<T> iterator() {
      return source.iterator();
    }
  }
}
