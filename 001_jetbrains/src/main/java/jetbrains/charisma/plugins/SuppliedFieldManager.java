/*
 * Manages supplied custom fields. installSuppliedFields and reApplyOrder both walk the configured
 * fields in ascending ordinal order. reApplyOrder makes each field's prototype entity carry that
 * field's ordinal by swapping ordinals with whichever CustomFieldPrototype currently holds it.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SuppliedFieldManager {
  private List<SuppliedField> suppliedFields;

  public SuppliedFieldManager() {
  }

  public List<SuppliedField> getSuppliedField() {
    return suppliedFields;
  }

  public void setSuppliedFields(List<SuppliedField> suppliedFields) {
    this.suppliedFields = suppliedFields;
  }

  /**
   * Only calls getPrototype on each field, lowest ordinal first, and discards the result, so
   * whatever work that call does happens in ordinal order.
   */
  public void installSuppliedFields() {
    for (SuppliedField f : ListSequence.fromList(suppliedFields).sort(new ISelector<SuppliedField, Comparable<?>>() {
      public Comparable<?> select(SuppliedField it) {
        return it.getOrdinal();
      }
    }, true)
        ) {
      f.getPrototype();
    }
  }

  public void reApplyOrder() {
    for (SuppliedField f : ListSequence.fromList(suppliedFields).sort(new ISelector<SuppliedField, Comparable<?>>() {
      public Comparable<?> select(SuppliedField it) {
        return it.getOrdinal();
      }
    }, true)
        ) {
      final Entity proto = f.getPrototype();
      int suppliedOrdinal = f.getOrdinal();
      if (suppliedOrdinal != PrimitiveAssociationSemantics.get(proto, "ordinal", Integer.class, null)) {
        // exchange ordinals with proto having suppliedOrdinal
        Entity proto2 = QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("ordinal", suppliedOrdinal)));
        swap(proto2, proto, suppliedOrdinal);
      }
      // Commits after every field, so each swap is persisted before the next field is checked.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  /**
   * Example: proto holds 5, supplied is 3 and proto2 holds 3, so proto2 gets 5 and proto gets 3.
   * proto2 is given proto's old value before proto is overwritten. A null proto2 just leaves proto
   * set to 3.
   */
  private void swap(Entity proto2, Entity proto, int supplied) {
    if (!(EntityOperations.equals(proto2, null))) {
      PrimitiveAssociationSemantics.set(proto2, "ordinal", PrimitiveAssociationSemantics.get(proto, "ordinal", Integer.class, null), Integer.class);
    }
    PrimitiveAssociationSemantics.set(proto, "ordinal", supplied, Integer.class);
  }
}
