/*
 * Base for installers that put field keywords into the CATEGORY tree while listening to entity
 * events. All sync, before-flush and before-constraints callbacks here do nothing. Each field is
 * keyed by its first alias at position 0, and nodes handed to processRemoved are flagged as
 * expired.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public abstract class FieldKeyWordInstaller<F extends BaseField, N extends BaseFieldNode, E extends Entity> extends PrefixTreeInstaller<F, N> implements IEntityListener<E> {

  public FieldKeyWordInstaller() {
    super("CATEGORY", false);
  }

  public void addedSync(E added) {

  }

  public void updatedSync(E old, E current) {

  }

  public void removedSync(E removed) {

  }

  public void removedAsync(E removed) {
  }

  public void addedSyncBeforeFlush(E added) {
  }

  public void updatedSyncBeforeFlush(E old, E current) {
  }

  protected Iterable<Tuples._2<String, Integer>> getKey(F field) {
    // Only the first alias becomes a key. For example, aliases [a, b] give the single key (a, 0).
    return Sequence.singleton(MultiTuple.from(((FieldAlias) Sequence.fromIterable(field.getAliases()).first()).getAlias(), 0));
  }

  public void addedSyncBeforeConstraints(E added) {

  }

  public void updatedSyncBeforeConstraints(E old, E current) {

  }

  public void removedSyncBeforeConstraints(E removed) {

  }

  /**
   * Each removed node is flagged as expired instead of being changed in any other way.
   */
  protected void processRemoved(Iterable<N> nodes) {
    Sequence.fromIterable(nodes).visitAll(new IVisitor<N>() {
      public void visit(N it) {
        it.expired = true;
      }
    });
  }
}
