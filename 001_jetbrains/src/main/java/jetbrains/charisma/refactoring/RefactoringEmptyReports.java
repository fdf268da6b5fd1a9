/*
 * Deletes every issue report that lacks either axis link, counting each deletion in a wrapper the
 * visitor can update. The total is logged at info level and the refactoring is recorded as
 * applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringEmptyReports extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringEmptyReports.class);

  @Override
  public void apply(Entity entity) {
    // A wrapper is used because the anonymous visitor cannot assign a local variable.
    final Wrappers._long deleted = new Wrappers._long(0L);
    // The Or of two null LinkEqual conditions matches a report missing xAxis, yAxis or both.
    Iterable<Entity> emptyReports = QueryOperations.query("IssueReport", new Or(new LinkEqual("xAxis", null), new LinkEqual("yAxis", null)));

    Sequence.fromIterable(emptyReports).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        EntityOperations.remove(it);
        deleted.value++;
      }
    });

    if (log.isInfoEnabled()) {
      log.info("Bad reports deleted: " + deleted.value);
    }
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
