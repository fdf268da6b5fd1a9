/*
 * Repairs issues that appear in a project's issues collection while their own project link points
 * elsewhere or nowhere. For each project in turn, doUnit pulls batches of such mismatched issues.
 * Each issue is then either moved to the project its link names, or given a link back to this
 * project. The refactoring is recorded as applied after all projects are processed.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixBrokenLinksFromIssuesToProjects extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixBrokenLinksFromIssuesToProjects.class);

  public void apply(Entity applicationMetaData) {
    // Projects are copied into a list first, because the loop changes the issue links of projects.
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      final Entity project1 = project;
      // A project without a name is labelled with IssueFolderImpl's null name in the progress
      // message.
      doUnit("Processed %d issues from project " + (String) PrimitiveAssociationSemantics.get(project1, "name", String.class, IssueFolderImpl.getNullName()), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer count) {
          // Selects issues in this project's issues collection minus those whose project link is
          // this project. Fixed issues drop out of this difference, so taking the first count
          // again needs no skip offset.
          Iterable<Entity> issuesToProcess = Sequence.fromIterable(QueryOperations.take(QueryOperations.exclude(AssociationSemantics.getToMany(project1, "issues"), QueryOperations.query(null, "Issue", new LinkEqual("project", project1))), count)).toListSequence();
          for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
            if (log.isInfoEnabled()) {
              log.info("Fix issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
            }
            // The issue's own project link decides which side is taken to be correct.
            Entity projectToSet = AssociationSemantics.getToOne(issue, "project");
            if (!(EntityOperations.equals(projectToSet, null))) {
              // The issue is removed from this project's collection and attached to the project it
              // links to, on both the link and the collection.
              DirectedAssociationSemantics.removeToMany(project1, "issues", issue);
              AggregationAssociationSemantics.setManyToOne(projectToSet, "issues", "project", issue);
              AggregationAssociationSemantics.createOneToMany(projectToSet, "issues", "project", issue);
            } else {
              // With no project link, this project is treated as correct and the issue's link is
              // set to it.
              AggregationAssociationSemantics.setManyToOne(project1, "issues", "project", issue);
            }
          }
          // A result of 0 means no mismatched issues are left for this project.
          return QueryOperations.getSize(issuesToProcess);
        }
      });
    }
    // save refactoring name
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
