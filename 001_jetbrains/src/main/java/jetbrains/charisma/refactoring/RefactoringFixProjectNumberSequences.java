/*
 * Resets each project's next issue number from its highest-numbered non-draft issue, then records
 * the refactoring as applied. For every project, the issues are sorted by numberInProject and
 * filtered, so the first match is the latest one, and its number is passed to setNextIssueNumber.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixProjectNumberSequences extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    super.apply(applicationMetaData);

    for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      // SortByProperty with ascending set to false puts the largest numberInProject first, so
      // getFirst yields the maximum; for example, numbers 1, 7 and 4 give 7.
      Entity latestIssue = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new SortByProperty(null, "numberInProject", false))).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(final Entity it) {
          // Draft issues are skipped, so a draft numbered above every real issue does not raise
          // the value; the project check keeps only issues that link back to this project.
          return EntityOperations.equals(AssociationSemantics.getToOne(it, "project"), project) && !((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it);
        }
      }));
      // A project with no non-draft issue keeps its current next number.
      if (!EntityOperations.equals(latestIssue, null)) {
        ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).setNextIssueNumber((Long) PrimitiveAssociationSemantics.get(latestIssue, "numberInProject", Long.class, null), project);
      }
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
