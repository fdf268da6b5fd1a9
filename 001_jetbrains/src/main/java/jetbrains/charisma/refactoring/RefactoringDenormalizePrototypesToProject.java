/*
 * Copies onto each project the set of prototypes used by its project custom fields, adding each
 * distinct prototype to the project's prototypes link. The transient session is flushed once after
 * all projects, so the new links are written before the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringDenormalizePrototypesToProject extends Refactoring {

  @Override
  public void apply(final Entity entity) {
    for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      // selectDistinct on "prototype" makes a prototype shared by several fields of one project
      // get added only once.
      Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project)), "prototype")).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity prototype) {
          DirectedAssociationSemantics.createToMany(project, "prototypes", prototype);
        }
      });
    }
    // A single flush covers the links created for all projects.
    DnqUtils.getCurrentTransientSession().flush();
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
