/*
 * Adds a reverse link from each custom field value back to its issue, using the prototype's id as
 * the link name. It first collects every existing Field entity into a set. Then, for each project,
 * it picks the distinct prototypes of the project's fields whose type is not a
 * SimpleCustomFieldType, and walks the project's issues in batches through doUnit. A value that is
 * a Field but is not in that set is logged and removed instead of linked. After all projects, the
 * session is flushed and the refactoring is recorded as applied.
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

public class Refactoring_CustomFieldToUndirected extends Refactoring {
  protected static Log log = LogFactory.getLog(Refactoring_CustomFieldToUndirected.class);


  public Refactoring_CustomFieldToUndirected() {
  }

  public void apply(final Entity applicationMetaData) {
    // The set is presized to the number of Field entities, and it lets the check inside the loop
    // test membership without running a query for each value.
    final HashSet<Entity> allFields = new HashSet<Entity>(QueryOperations.getSize(QueryOperations.queryGetAll("Field")));
    for (Entity field : QueryOperations.queryGetAll("Field")) {
      allFields.add(field);
    }

    for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      // selectDistinct handles each prototype once per project even when several fields share it,
      // and simple-typed prototypes are dropped. The result is made into a list so it is reused
      // for every issue in every batch.
      Iterable<Entity> prototypes = Sequence.fromIterable(QueryOperations.selectDistinct(AssociationSemantics.getToMany(project, "fields"), "prototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof SimpleCustomFieldType);
        }
      }).toListSequence();
      // Offset into the project's issues, carried across batch calls; the wrapper lets the
      // anonymous callback update it.
      final Wrappers._int processed = new Wrappers._int(0);
      doUnit("Processed %d issues in project " + ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        // Processes up to batchSize issues starting at the offset and returns how many it handled.
        // For example, with batchSize 100 and processed 200, issues 200 to 299 are read and
        // processed becomes 300.
        public Integer invoke(Integer batchSize) {
          int count = 0;

          for (Entity issue : QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(project, "issues"), processed.value), batchSize)) {
            for (Entity prototype : prototypes) {
              for (Object value : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)) {
                Entity entity = (Entity) value;
                // Only Field values are checked against the set collected at the start; values of
                // other entity types always get the reverse link.
                if (DnqUtils._instanceOf(entity, "Field") && !allFields.contains(entity)) {
                  if (log.isInfoEnabled()) {
                    log.info("Fantom link to field: " + entity);
                  }
                  // The value entity itself is deleted, and continue skips creating a link to it.
                  EntityOperations.remove(entity);
                  continue;
                }
                // The link name is the prototype's id, so values of different prototypes get
                // separate reverse links to the same issue.
                DirectedAssociationSemantics.createToMany(entity, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), issue);
              }
            }
            count++;
          }

          // When skip passes the end of the issues, count stays 0 and 0 is returned.
          processed.value += count;
          return count;
        }
      });
    }
    // Pending changes from all projects are flushed before the refactoring is marked as applied.
    DnqUtils.getCurrentTransientSession().flush();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), applicationMetaData);
  }
}
