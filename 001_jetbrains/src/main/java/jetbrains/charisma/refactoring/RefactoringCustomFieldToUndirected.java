/*
 * Walks every project's issues, and for each non-simple custom field prototype used in the
 * project, links each value entity back to its issue under the prototype's id. Values that are
 * Field entities missing from the set of all stored fields are deleted instead of linked. Issues
 * are processed in packs through doUnit. An intermediate commit then follows, and the refactoring
 * is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomFieldToUndirected extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringCustomFieldToUndirected.class);

  @Override
  public void apply(Entity storeEntity) {
    // All Field entities are collected once into a set sized by their count. Each value can then
    // be checked against it without a new query.
    HashSet<Entity> allFields = new HashSet<Entity>(QueryOperations.getSize(QueryOperations.queryGetAll("Field")));
    for (Entity field : QueryOperations.queryGetAll("Field")) {
      allFields.add(field);
    }
    for (final Entity p : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      // Prototypes are computed once per project. Prototypes whose type is a SimpleCustomFieldType
      // are dropped, because their values are not cast to Entity below.
      final Iterable<Entity> prototypes = Sequence.fromIterable(QueryOperations.selectDistinct(AssociationSemantics.getToMany(p, "fields"), "prototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof SimpleCustomFieldType);
        }
      }).toListSequence();
      // Offset into the project's issues. It persists across doUnit callbacks so each call resumes
      // after the issues already handled.
      final Wrappers._int processed = new Wrappers._int(0);
      doUnit("Processed %d issues in project " + PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer pack) {
          int count = 0;
          // Each call takes the next pack after the offset. For example, with processed at 200 and
          // a pack of 100, it handles issues 200 to 299.
          for (Entity issue : QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(p, "issues"), processed.value), pack)) {
            for (Entity prototype : prototypes) {
              for (Object value : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)) {
                Entity entity = (Entity) value;
                // remove values pointing to fields that no longer exist
                if (DnqUtils._instanceOf(entity, "Field") && !allFields.contains(entity)) {
                  if (log.isInfoEnabled()) {
                    log.info("Fantom link to field: " + entity);
                  }
                  EntityOperations.remove(entity);
                } else {
                  // link the value back to the issue
                  DirectedAssociationSemantics.createToMany(entity, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), issue);
                }
              }
            }
            count++;
          }
          // The count of handled issues is returned, and it drops to zero once the project's
          // issues run out.
          processed.value += count;
          return count;
        }
      });
    }
    // Commits the remaining link changes before the refactoring is recorded under getName().
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(storeEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), storeEntity);
  }

}
