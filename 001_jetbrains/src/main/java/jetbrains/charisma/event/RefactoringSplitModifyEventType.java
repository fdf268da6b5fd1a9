/*
 * Replaces the generic modification type on events that name a member. In batched transactions,
 * each event with a memberName gets MODIFY_LINK when one of its link names starts with added or
 * removed, and MODIFY_PROPERTY otherwise. Only the type link changes and memberName stays set, so
 * handled events remain in the query and totalProcessed stays a valid skip offset for the next
 * unit. After the batches, one transaction records the refactoring as applied.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringSplitModifyEventType extends Refactoring {
  private static final String REFERENCE_LOG_TITLE = "Split MODIFY type";
  private static final int PACK_SIZE = 100000;

  protected static Log log = LogFactory.getLog(RefactoringSplitModifyEventType.class);

  @Override
  public void apply(final Entity metaEntity) {
    if (log.isInfoEnabled()) {
      log.info("Split MODIFY type: started");
    }

    String msg = "processed %d events. Speed %1.1f events/sec";
    final Wrappers._int totalProcessed = new Wrappers._int(0);
    RefactoringUtil.doUnitTransactionalNew(msg, -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packSize) {
        int unitProcessed = 0;
        // Selects events whose memberName is not null; events without a member name keep their
        // type.
        for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "PersistentEvent", new UnaryNot(new PropertyEqual("memberName", (Comparable) null))), totalProcessed.value), packSize))) {
          if (isLinkEvent(event)) {
            DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.MODIFY_LINK.get());
          } else {
            DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.MODIFY_PROPERTY.get());
          }
          unitProcessed++;
        }
        totalProcessed.value += unitProcessed;
        return unitProcessed;
      }
    }, REFERENCE_LOG_TITLE, PACK_SIZE);

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringSplitModifyEventType.this.getName(), metaEntity);
      }
    });
  }

  @Override
  protected boolean requireTnx() {
    // apply opens its own transactions, so no outer transaction is requested.
    return false;
  }

  /**
   * Returns true as soon as any link name starts with added or removed: an event with links issue
   * and addedTags is a link event, one with only issue is not.
   */
  private boolean isLinkEvent(Entity event) {
    for (String linkName : event.getLinkNames()) {
      if (!(linkName.startsWith("added") || linkName.startsWith("removed"))) {
        continue;
      }
      return true;
    }
    return false;
  }
}
