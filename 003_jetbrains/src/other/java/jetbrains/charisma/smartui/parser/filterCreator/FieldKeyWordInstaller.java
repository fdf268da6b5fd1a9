/*
 * Installs field keywords under the "CATEGORY" tree key, not as plurals, and listens for entity
 * events whose sync callbacks are all empty. Each field is keyed by its first alias at offset 0.
 * Removed nodes are marked expired rather than being dropped.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public abstract class FieldKeyWordInstaller<F extends BaseField, N extends BaseFieldNode, E extends Entity> extends KeyWordInstaller<F, N> implements IEntityListener<E> {
  public FieldKeyWordInstaller(KeyWordBundle keyWordBundle) {
    super(keyWordBundle, "CATEGORY", false);
  }

  public void addedSync(E ex) {
  }

  public void updatedSync(E old, E current) {
  }

  public void removedSync(E ex) {
  }

  public void removedAsync(E ex) {
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(F field) {
    // Only the first alias in field.getAliases() becomes a key, so any later aliases get no entry
    // here.
    return Sequence.<Tuples._2<String, Integer>>singleton(MultiTuple.<String, Integer>from(((FieldAlias) Sequence.fromIterable(field.getAliases()).first()).getAlias(), 0));
  }

  @Override
  protected void processRemoved(Iterable<N> nodes) {
    Sequence.fromIterable(nodes).visitAll(new IVisitor<N>() {
      public void visit(N node) {
        // Expired nodes stay in place but are flagged, so holders of the node can detect through
        // the flag that it is stale.
        node.expired = true;
      }
    });
  }
}
