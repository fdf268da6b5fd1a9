/*
 * Abstract keyword installer that keys each entity by the words of its option text, passing that
 * text to splitWords with offset 0.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public abstract class SpaceSeparatedInstaller<T extends Entity> extends OptionKeyInstaller<T> {
  public SpaceSeparatedInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }
  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    return splitWords(getOption(entity), 0);
  }
}
