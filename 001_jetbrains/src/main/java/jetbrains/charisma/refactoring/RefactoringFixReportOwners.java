/*
 * Repairs reports that the owner query sees as unowned even though their owner link resolves to a
 * user, by adding each such report to that owner's reports link. It logs how many were found, then
 * records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixReportOwners extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringFixReportOwners.class);

  @Override
  public void apply(Entity applicationMetaData) {
    // reports the query index sees without an owner, though the owner link itself may be set
    List<Entity> sharedReports = Sequence.fromIterable(QueryOperations.query(null, "Report", new LinkEqual("owner", null))).toListSequence();
    // Keeping the result in a list means the logged count and the repaired reports are the same
    // set.
    List<Entity> badReports = ListSequence.fromList(sharedReports).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(final Entity r) {
        return !(usersEqual(AssociationSemantics.getToOne(r, "owner"), null));
      }
    }).toListSequence();
    if (log.isErrorEnabled()) {
      // Example: 10 reports match the query and 3 have a real owner, so the log reads "Fixing 3
      // bad (of 10 known to be shared) reports ...".
      log.error("Fixing " + QueryOperations.getSize(badReports) + " bad (of " + QueryOperations.getSize(sharedReports) + " known to be shared) reports with inconsistent 'owner' link");
    }
    for (Entity report : ListSequence.fromList(badReports)) {
      // Adds the reverse link from the owner to the report; the report's own owner link is not
      // changed.
      AssociationSemantics.getToOne(report, "owner").addLink("reports", report);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * True when both entities compare equal under EntityOperations.equals; it is called with null to
   * test whether an owner link is empty.
   */
  public static boolean usersEqual(Entity u1, Entity u2) {
    return EntityOperations.equals(u1, u2);
  }
}
