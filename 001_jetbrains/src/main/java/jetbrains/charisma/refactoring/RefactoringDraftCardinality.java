/*
 * Keeps each user with only their latest draft issue. Issues are scanned in batches of 10000, each
 * batch in its own transaction; an issue that has a draft owner but is not that owner's latest
 * draft is deleted, and the owner's draft link is reset to point at the latest draft alone.
 * Wrapped counters carry the offset and the continue flag across the anonymous transaction body
 * and the outer loop, which ends when a batch yields no issues.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDraftCardinality extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringDraftCardinality.class);

  @Override
  public void apply(final Entity entity) {
    // Wrappers let the anonymous invoke body update the counter and the flag, since locals used
    // there must be effectively final.
    final Wrappers._int processed = new Wrappers._int(0);
    final Wrappers._boolean goOn = new Wrappers._boolean(true);
    while (goOn.value) {
      // Reset before each batch; set back to true only if the transaction sees at least one issue.
      goOn.value = false;
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        @Override
        public void invoke() {
          // The take count reduces to 10000, and processed.value is the skip offset for this
          // batch.
          for (Entity issue : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Issue"), processed.value), (processed.value + 10000) - processed.value))) {
            goOn.value = true;
            Entity draftOwner = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDraftOwner(issue);
            if (!(EntityOperations.equals(draftOwner, null))) {
              Entity validDraft = ((UserImpl) DnqUtils.getPersistentClassInstance(draftOwner, "User")).getLatestDraft(draftOwner);
              // only the owner's latest draft is kept
              if (!(EntityOperations.equals(validDraft, issue))) {
                if (log.isInfoEnabled()) {
                  log.info("Delete orphan draft: " + issue);
                }
                EntityOperations.remove(issue);
                // Clearing and then recreating the link leaves validDraft as the only draft of
                // draftOwner.
                UndirectedAssociationSemantics.clearOneToMany(draftOwner, "draft", "draftOwner");
                UndirectedAssociationSemantics.createOneToMany(draftOwner, "draft", "draftOwner", validDraft);
                // A removed issue is skipped without counting, so it does not advance the skip
                // offset.
                continue;
              }
            }
            // Every visited issue that is kept is counted, and this count is the skip offset
            // for the next batch.
            processed.value++;
            // This line is logged once for each kept issue.
            if (log.isInfoEnabled()) {
              log.info("Searching for orphan drafts, processed: " + processed.value);
            }
          }
        }
      });
    }
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
