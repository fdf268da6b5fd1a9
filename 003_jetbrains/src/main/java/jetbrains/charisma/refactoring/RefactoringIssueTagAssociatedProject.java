/*
 * Recomputes the associated projects of every issue tag as a one-time migration, guarded by a
 * named marker in the application metadata. shouldApply checks that marker. apply counts all
 * IssueTag entities, then walks them in batches of PACKAGE_SIZE and commits after each batch. For
 * each tag with at least one non-draft issue, the tag's associated projects are replaced by the
 * distinct projects of those issues. Finally the marker is saved and committed.
 */
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringIssueTagAssociatedProject extends Refactoring {

  /**
   * Marker key under which completion is recorded; changing the string makes shouldApply report
   * the migration as pending again.
   */
  private static final String NAME = "Calculate associated projects for tags";
  private static int PACKAGE_SIZE = 100;

  @Override
  public boolean shouldApply(Entity metaDataRoot) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(NAME, metaDataRoot);
  }

  @Override
  public void apply(Entity metaDataRoot) {
    // Total taken once up front, so the loop makes ceil(size / PACKAGE_SIZE) passes; for example,
    // 250 tags give passes at offsets 0, 100 and 200.
    final int size = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "IssueTag",
        new QueryTree.GetAll()));

    for (int pack = 0; pack < size; pack += PACKAGE_SIZE) {
      // Each pass builds a fresh query that skips the first pack tags and takes at most
      // PACKAGE_SIZE; the last pass may return fewer.
      for (final Entity issueTag : Sequence.fromIterable(QueryOperations.take(
          QueryOperations.skip(new TreeKeepingEntityIterable(null, "IssueTag",
              new QueryTree.GetAll()), pack), PACKAGE_SIZE))) {
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).fixName(issueTag);
        final Iterable<Entity> issues = IssueImpl.removeDrafts(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(issueTag, "issues")));
        // Tags with no issues, or with only drafts, keep their existing associatedProjects
        // untouched.
        if (!(QueryOperations.isEmpty(issues))) {
          DirectedAssociationSemantics.clearToMany(issueTag, "associatedProjects");
          Iterable<Entity> projects = QueryOperations.selectManyDistinct(issues, "project");
          Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
            public void visit(Entity __addallit__) {
              DirectedAssociationSemantics.createToMany(issueTag, "associatedProjects", __addallit__);
            }
          });
        }
      }
      // Commits this batch's changes before the next offset is queried.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, metaDataRoot);
    // Commits the marker so that a later shouldApply call sees the migration as done.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }


}
