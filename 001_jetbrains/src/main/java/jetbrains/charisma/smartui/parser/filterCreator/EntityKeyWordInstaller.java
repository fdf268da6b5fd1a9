package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

/**
 * Keeps prefix-tree entries in step with entity events. Once the prefix trees are inited, it adds
 * after an entity is created and swaps entries on a sync update; it removes before flush on
 * delete. All other callbacks do nothing.
 */
public abstract class EntityKeyWordInstaller<T extends Entity, V> extends PrefixTreeInstaller<T, V> implements IEntityListener<T> {

  public EntityKeyWordInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  protected abstract boolean requiresUpdate(T old, T current);

  public void addedAsync(T added) {
    // Ignored until the prefix trees report inited: their init installs every entity there is by
    // then, those made earlier in the start included.
    if (getPrefixTrees().isInited()) {
      add(added);
    }
  }

  public void updatedAsync(T old, T current) {

  }

  public void removedSyncBeforeFlush(T removed) {
    remove(removed);
  }

  public void addedSync(T added) {

  }

  public void updatedSync(T old, T current) {
    // The old keys are removed before the current ones are added, so a changed key does not leave
    // a stale entry.
    if (getPrefixTrees().isInited() && requiresUpdate(old, current)) {
      remove(old);
      add(current);
    }
  }

  public void addedSyncBeforeConstraints(T added) {

  }

  public void updatedSyncBeforeConstraints(T old, T current) {

  }

  public void removedSyncBeforeConstraints(T removed) {

  }

  public void removedSync(T removed) {

  }

  public void removedAsync(T removed) {
  }

  public void addedSyncBeforeFlush(T added) {
  }

  public void updatedSyncBeforeFlush(T old, T current) {
  }

  protected void remove(final T entity) {
    Iterable<Tuples._2<String, Integer>> keyPairs = getKey(entity);
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(keyPairs)) {
      // Only entries matching this entity's predicate are removed, so other entities under the
      // same key stay.
      remove(treeKey, key._0(), createParamPredicate(entity), plural);
    }
  }

  protected abstract IPredicate<V> createParamPredicate(T entity);

  /**
   * Does nothing here. A subclass must register itself to receive events.
   */
  public void listen() {
  }
}
