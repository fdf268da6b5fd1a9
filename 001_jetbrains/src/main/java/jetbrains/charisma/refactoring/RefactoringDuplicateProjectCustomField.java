/*
 * Deletes project custom fields that repeat the prototype of another field in the same project,
 * keeping the first field the query returns. Every project custom field is visited in turn: its
 * project's fields are filtered by its prototype, all but the first are collected and removed, and
 * the session is flushed. Finally the refactoring is recorded under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringDuplicateProjectCustomField extends Refactoring {

  /**
   * Serves both as the name getName reports and as the name passed to saveAsAppliedRefactoring.
   */
  private static final String NAME = "Remove project Custom Fields Duplicates";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(final Entity entity) {
    // The full list of fields is read before any removal takes place.
    List<Entity> projectCustomFieldsList = Sequence.fromIterable(QueryOperations.queryGetAll("ProjectCustomField")).toListSequence();
    for (Entity projectCustomField : projectCustomFieldsList) {
      // Duplicates are gathered into a list first, so they are removed only after the skip query
      // has been fully read.
      List<Entity> badFields = ListSequence.fromList(new ArrayList<Entity>());
      Entity prototype = AssociationSemantics.getToOne(projectCustomField, "prototype");
      // every field of the project with the same prototype except the first one is a duplicate
      ListSequence.fromList(badFields).addSequence(Sequence.fromIterable(QueryOperations.skip(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectCustomField, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)), 1)));
      ListSequence.fromList(badFields).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity it) {
          EntityOperations.remove(it);
        }
      });
      // Flushes after each field, so its removals are written before the next field is processed.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(NAME, entity);
  }
}
