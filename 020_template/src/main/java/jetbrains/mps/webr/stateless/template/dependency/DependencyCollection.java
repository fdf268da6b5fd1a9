/*
 * Holds, in insertion order and without repeats, the dependency names already emitted.
 * DependencyCache uses it to skip those names and to decide whether bundle caching applies.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class DependencyCollection {
  private Set<String> loadedDependencies = SetSequence.fromSet(new LinkedHashSet<String>());

  public DependencyCollection() {
  }

  public Iterable<String> addNewDependencies(Iterable<String> dependencies) {
    return SetSequence.fromSet(this.loadedDependencies).addSequence(Sequence.fromIterable(dependencies));
  }

  /**
   * Returns the live set itself, so later additions show through to earlier callers.
   */
  public Iterable<String> getLoadedDependencies() {
    return this.loadedDependencies;
  }
}
