/*
 * Removes links from projects to issues that have no creation date, as a one-time migration
 * recorded under this class's name in the application metadata. apply visits every Project and
 * walks its issues. It deletes each qualifying link through the transient entity store bean and
 * logs how many links each project lost. This method makes no intermediate commit of its own.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixLinksToDeletedIssues extends Refactoring {
  /**
   * Shared logger; the per-project summary string is only built when INFO is enabled.
   */
  protected static Log log = LogFactory.getLog(RefactoringFixLinksToDeletedIssues.class);

  public RefactoringFixLinksToDeletedIssues() {
  }

  @Override
  public boolean shouldApply(Entity metaDataRoot) {
    // The marker key is the fully qualified class name, so renaming or moving the class makes the
    // migration pending again.
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(RefactoringFixLinksToDeletedIssues.class.getName(), metaDataRoot);
  }

  @Override
  public void apply(Entity metaDataRoot) {
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        int badLinks = 0;
        for (Entity issue : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues"))) {
          // linked issues without a creation date are treated as deleted
          if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "created", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinkRefactoring(project, "issues", issue);
            // Counts only links passed to deleteLinkRefactoring; a project with no dateless issues
            // logs 0 bad links.
            badLinks++;
          }
        }

        if (log.isInfoEnabled()) {
          // Falls back to "<undefined>" when the project has no name, so the message never prints
          // null.
          log.info("Project " + PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>") + " has " + badLinks + " bad links.");
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringFixLinksToDeletedIssues.class.getName(), metaDataRoot);
  }
}
