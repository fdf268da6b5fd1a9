/*
 * When a custom field prototype is replaced, walks every Agile and moves its "timePrototype" link
 * from the old prototype to the new one. Agiles whose timePrototype is any other prototype, or
 * none, are left untouched.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AgileEstimationFieldListener implements CustomFieldPrototypeReplaceListener {
  public void replace(final Entity oldField, final Entity newField) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Only agiles whose link equals oldField are changed.
        if (EntityOperations.equals(AssociationSemantics.getToOne(it, "timePrototype"), oldField)) {
          DirectedAssociationSemantics.setToOne(it, "timePrototype", newField);
        }
      }
    });
  }
}
