/*
 * Keeps keywords built from entities in step with entity events. An added entity is added
 * asynchronously. An updated entity is removed and re-added only when requiresUpdate reports a
 * relevant change. A removed entity is removed synchronously before flush. The other callbacks do
 * nothing.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public abstract class EntityKeyWordInstaller<T extends Entity, V> extends KeyWordInstaller<T, V> implements IEntityListener<T> {
  public EntityKeyWordInstaller(KeyWordBundle keyWordBundle, String treeKey, boolean plural) {
    super(keyWordBundle, treeKey, plural);
  }

  /**
   * Decides whether an update changed anything that affects the entity's keywords. If it returns
   * false, the old entries are kept.
   */
  protected abstract boolean requiresUpdate(T old, T current);

  public void addedSync(T added) {
  }

  public void addedAsync(T added) {
    add(added);
  }

  public void updatedSync(T old, T current) {
  }

  public void updatedAsync(T old, T current) {
    if (requiresUpdate(old, current)) {
      remove(old);
      add(current);
    }
  }

  public void removedSync(T removed) {
  }

  public void removedSyncBeforeFlush(T removed) {
    remove(removed);
  }

  public void removedAsync(T removed) {
  }

  /**
   * Only the string part of each key from getKey is used. The Integer part is ignored. Entries are
   * picked under treeKey by a predicate built from this entity.
   */
  private void remove(T entity) {
    Iterable<Tuples._2<String, Integer>> keyPairs = getKey(entity);
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(keyPairs)) {
      remove(treeKey, key._0(), createParamPredicate(entity), plural);
    }
  }

  protected abstract IPredicate<V> createParamPredicate(T entity);
}
