/*
 * Cleans up Field entities in two passes and then records the refactoring as applied. The first
 * pass deletes every Field that has no bundle, then flushes. The second pass walks all remaining
 * Fields in pages of 100, each page in its own transaction, and adds a field to its bundle's
 * children when the bundle does not already list it.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixFieldsWithoutParents extends Refactoring {
    protected static Log log = LogFactory.getLog(RefactoringFixFieldsWithoutParents.class);

    public void apply(Entity metaDataEntity) {
        Sequence.fromIterable(QueryOperations.queryGetAll("Field")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                // Removal happens during the visit of the query over all Fields.
                if (EntityOperations.equals(AssociationSemantics.getToOne(it, "bundle"), null)) {
                    if (log.isInfoEnabled()) {
                        log.info("Filed with name " + (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null) + " deleted");
                    }
                    EntityOperations.remove(it);
                }
            }
        });
        // The deletions are flushed before the batched pass begins.
        DnqUtils.getCurrentTransientSession().flush();

        // re-attach fields missing from their bundle's children, in batches of 100
        final Wrappers._int processed = new Wrappers._int(0);
        final Wrappers._boolean goOn = new Wrappers._boolean(true);
        // The loop stops after a transaction whose page had no fields. With 230 fields, this gives
        // four transactions holding 100, 100, 30 and 0 fields.
        while (goOn.value) {
            goOn.value = false;
            _Txn.run(new _FunctionTypes._void_P0_E0() {
                public void invoke() {
                    // Skips the processed fields and takes processed + 100 - processed, which is
                    // 100.
                    for (Entity projectCustomField : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Field"), processed.value), processed.value + 100 - processed.value))) {
                        goOn.value = true;
                        processed.value++;
                        // Fields without a bundle were deleted in the first pass, so each field
                        // reached here is expected to have one.
                        if (!(QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectCustomField, "bundle"), "children"), projectCustomField))) {
                            // Adds the field to the bundle's "children" and links the field's
                            // "bundle" reverse end.
                            AggregationAssociationSemantics.createOneToMany(AssociationSemantics.getToOne(projectCustomField, "bundle"), "children", "bundle", projectCustomField);
                        }
                    }
                }
            });
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }
}
