// Stand-in for the code generator's collections runtime (not the original library): gives a fresh iterable each time a sequence is walked.
package jetbrains.mps.internal.collections.runtime;

public interface ISequenceClosure<T> {
  Iterable<T> iterable();
}
