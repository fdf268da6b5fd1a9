/*
 * Deletes MODIFY_LINK persistent events that have neither added nor removed links, then marks this
 * refactoring as applied. The scan runs in units through RefactoringUtil.doUnitTransactionalNew,
 * with each unit paging the query by skip and take from the running processed count and collecting
 * candidates in a list. Deletion happens afterwards in one separate transaction, and the applied
 * mark is saved in a third. requireTnx returns false, and apply opens all its transactions itself.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveEmptyLinkEvents_JT_23991 extends Refactoring {
  private static final String REFACTORING_TITLE = "RemoveEmptyLinkEvents";
  protected static Log log = LogFactory.getLog(RefactoringRemoveEmptyLinkEvents_JT_23991.class);

  @Override
  public void apply(final Entity metaDataEntity) {
    if (log.isInfoEnabled()) {
      log.info("RemoveEmptyLinkEvents: started");
    }
    // Running offset for skip, shared across units; candidates accumulate in toDeleteEvents over
    // all units.
    final Wrappers._int processed = new Wrappers._int(0);
    final List<Entity> toDeleteEvents = ListSequence.fromList(new ArrayList<Entity>());
    RefactoringUtil.doUnitTransactionalNew("processed %d link events. Speed %1.1f events/sec.", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer unitSize) {
        int processedInUnit = 0;
        // Nothing is deleted while scanning, so the query results do not shift and the skip
        // offsets stay valid; after two full units of size n the next unit skips 2n events.
        for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "PersistentEvent", new LinkEqual("type", EventTypeImpl.MODIFY_LINK.get())), processed.value), unitSize))) {
          // An event is a candidate only when both its added and removed link sets are empty.
          if (QueryOperations.isEmpty(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getAddedLinks(event)) && QueryOperations.isEmpty(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getRemovedLinks(event))) {
            ListSequence.fromList(toDeleteEvents).addElement(event);
          }
          processedInUnit++;
        }
        processed.value += processedInUnit;
        // The count processed in this unit is returned to the unit helper; a count of zero means
        // the query had nothing left.
        return processedInUnit;
      }
    }, REFACTORING_TITLE, 100000);
    // Deletion starts only after every unit has been scanned, in a single transaction.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity event : ListSequence.fromList(toDeleteEvents)) {
          EntityOperations.remove(event);
        }
        if (log.isInfoEnabled()) {
          log.info("RemoveEmptyLinkEvents: deleted " + QueryOperations.getSize(toDeleteEvents) + " empty link events");
        }
      }
    });
    // Records the refactoring under getName() in the metadata entity, in its own transaction after
    // the deletion.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRemoveEmptyLinkEvents_JT_23991.this.getName(), metaDataEntity);
      }
    });
  }

  @Override
  protected boolean requireTnx() {
    return false;
  }
}
