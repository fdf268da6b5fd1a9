/*
 * Gives every Field whose name contains '<', '/' or '>' a new name and then records the
 * refactoring as applied. The filtered field set is handed to doUnit through a function that
 * renames up to count of those fields and returns how many it changed. Each new name comes from
 * Constraints.unforbidPath on the old name, and UniqueNameUtil makes it unique among the children
 * of the field's bundle.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.service.UniqueNameUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixFieldNames extends Refactoring {
    public void apply(final Entity metaDataEntity) {
        final Iterable<Entity> fields = Sequence.fromIterable(QueryOperations.queryGetAll("Field")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                // StringUtils.containsAny returns false for a null name, so fields without a name
                // are never selected.
                return org.apache.commons.lang.StringUtils.containsAny((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), "</>");
            }
        });
        // Number of fields renamed so far.
        final Wrappers._int counter = new Wrappers._int(0);
        // The format string receives a count of renamed fields; the function's return value is the
        // number renamed in this call.
        doUnit("Renamed %d fields...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            public Integer invoke(Integer count) {
                int renamed = 0;
                // Fields renamed by earlier units no longer match the filter, so takes at most count of the rest.
                for (final Entity field : Sequence.fromIterable(QueryOperations.take(fields, count))) {
                    PrimitiveAssociationSemantics.set(field, "name", UniqueNameUtil.generateUniqueName(Constraints.unforbidPath((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)), new _FunctionTypes._return_P1_E0<Boolean, String>() {
                        public Boolean invoke(String candidate) {
                            // A candidate is accepted only when no Field among the children of
                            // this field's bundle already has that name.
                            return QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("name", candidate)));
                        }
                    }), String.class);
                    renamed += 1;
                }
                // Keeps a running total over all invocations, while the return value covers only
                // this one.
                counter.value += renamed;
                return renamed;
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }
}
