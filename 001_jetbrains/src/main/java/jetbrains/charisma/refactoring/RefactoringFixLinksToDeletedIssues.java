/*
 * Removes links from each project to issues that have no creation time, then marks the refactoring
 * as applied. Projects are visited one at a time. Every issue reached through a project's "issues"
 * link is checked, and each bad link is dropped and counted. The count is logged per project. The
 * applied marker in the application metadata is written only after every project has been visited.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringFixLinksToDeletedIssues extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixLinksToDeletedIssues.class);

  public RefactoringFixLinksToDeletedIssues() {
  }

  public void apply(Entity rootEntity) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        int badLinks = 0;
        for (Entity issue : AssociationSemantics.getToMany(project, "issues")) {
          // An issue counts as bad when its "created" value compares equal to null at millisecond
          // precision, which means the issue has no creation time.
          if (DateTimeOperations.compare((((Long) PrimitiveAssociationSemantics.get(issue, "created", null))), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinkRefactoring(project, "issues", issue);
            badLinks++;
          }
        }
        // The guard skips the project name lookup entirely when info logging is off.
        if (RefactoringFixLinksToDeletedIssues.log.isInfoEnabled()) {
          // If the project has no name, the null-name placeholder from IssueFolderImpl is logged
          // instead.
          RefactoringFixLinksToDeletedIssues.log.info("Project " + ((String) PrimitiveAssociationSemantics.get(project, "name", java.lang.String.class, IssueFolderImpl.getNullName())) + " has " + badLinks + " bad links.");
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
  }
}
