/*
 * Static helpers for batch data migrations. The doUnit variants repeatedly invoke a unit closure
 * with a pack size until it reports 0 entities processed. After each pack they log the running
 * total, the throughput per second and an estimated finish time. doUnit stays in the current
 * session and flushes after each pack, while doUnitTransactionalNew runs each pack in its own new
 * transaction. renameProperty builds on doUnit to move values from one property to another, and
 * renameEntityType delegates to the transient entity store when the old type exists.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Locale;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class RefactoringUtil {
  protected static Log log = LogFactory.getLog(RefactoringUtil.class);

  /**
   * A private constructor, since the class is used only through its static methods.
   */
  private RefactoringUtil() {
  }

  /**
   * A total of -1 means no total is known, so the logged finish estimate is simply the current
   * time.
   */
  public static void doUnit(final String message, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, final String refactoringName) {
    doUnit(message, -1, unit, refactoringName);
  }

  /**
   * Each pack is committed separately by _Txn.runNew, so no flush call is needed here. The caller
   * chooses packSize.
   */
  public static void doUnitTransactionalNew(final String message, int total, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, final String refactoringName, final int packSize) {
    int totalProcessed = 0;
    while (true) {
      long start = System.currentTimeMillis();
      // The wrapper carries the count out of the transaction closure, which cannot assign a local
      // variable.
      final Wrappers._int unitProcessed = new Wrappers._int();
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          unitProcessed.value = unit.invoke(packSize);
        }
      });

      // A return of 0 from the unit ends the loop, so the unit must eventually return 0 or it will
      // run forever.
      if (unitProcessed.value == 0) {
        break;
      }
      totalProcessed += unitProcessed.value;
      // Gives items per millisecond. For example, 100 items in 250 ms gives 0.4, logged as 400 per
      // second. If no time has elapsed, float division yields Infinity and the estimate falls to
      // the current time.
      float speedInMs = (float) unitProcessed.value / (System.currentTimeMillis() - start);
      Long estimatedFinish = System.currentTimeMillis();
      if (total > 0) {
        int left = total - totalProcessed;
        // The remaining count is divided by the speed to get milliseconds. With a total of 1000,
        // 400 done and a speed of 0.4, the estimate lands 1500 ms after the current time.
        estimatedFinish += (long) (left / speedInMs);
      }

      if (log.isInfoEnabled()) {
        // The arguments are passed in a fixed order: count done, items per second, then the
        // formatted finish time. A message may use only the first, since String.format ignores
        // extra arguments.
        log.info(String.format(refactoringName + ": " + message, totalProcessed, speedInMs * 1000, DateTimeOperations.print(DateTimeOperations.convert(estimatedFinish, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH)));
      }
    }
  }

  public static void doUnit(final String message, int total, final _FunctionTypes._return_P1_E0<? extends Integer, ? super Integer> unit, final String refactoringName) {
    int totalProcessed = 0;
    while (true) {
      long start = System.currentTimeMillis();
      // The pack size is fixed at 100 in this variant.
      int processed = unit.invoke(100);
      if (processed == 0) {
        break;
      }
      // The flush runs only after a non-empty pack. The final empty call ends the loop without a
      // flush.
      DnqUtils.getCurrentTransientSession().flush();

      totalProcessed += processed;
      float speedInMs = (float) processed / (System.currentTimeMillis() - start);
      Long estimatedFinish = System.currentTimeMillis();
      if (total > 0) {
        int left = total - totalProcessed;
        // This is the same estimate as in the transactional variant, but it is computed from a
        // fresh clock reading.
        estimatedFinish = System.currentTimeMillis() + (long) (left / speedInMs);
      }

      if (log.isInfoEnabled()) {
        log.info(String.format(refactoringName + ": " + message, totalProcessed, speedInMs * 1000, DateTimeOperations.print(DateTimeOperations.convert(estimatedFinish, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH)));
      }
    }
  }


  /**
   * total counts all entities of the type, including those whose old property is already null.
   * Progress and the estimate are therefore measured against that larger number.
   */
  public static void renameProperty(final String entityType, final String oldName, final String newName, final Class<? extends Comparable> propertyType, String refactoringName) {
    int total = QueryOperations.getSize(QueryOperations.queryGetAll(entityType));
    doUnit(entityType + "[" + oldName + "->" + newName + "]" + ": for %d entities property is renamed. Speed %1.1f instances/sec. Estimated finish at %s",
        total,
        new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          public Integer invoke(Integer packSize) {
            // Only entities whose old property is still set are selected, and each pass clears it.
            // Every pack is then taken from the head of the query without an offset.
            Iterable<Entity> pack = QueryOperations.query(null, entityType, new PropertyNotNull(oldName));
            List<Entity> toRefactor = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(pack, packSize))).toListSequence();
            for (Entity entity : ListSequence.fromList(toRefactor)) {
              // The order of steps matters: the value is read, then written under the new name,
              // and only then is the old property cleared. If the old property were not cleared,
              // the same entities would be selected forever.
              Comparable value = (Comparable) PrimitiveAssociationSemantics.get(entity, oldName, propertyType, null);
              PrimitiveAssociationSemantics.set(entity, newName, value, propertyType);
              PrimitiveAssociationSemantics.set(entity, oldName, null, propertyType);
            }
            // Returns the number moved in this pack. It reaches 0 once no entity has the old
            // property set.
            return QueryOperations.getSize(toRefactor);
          }
        },
        refactoringName
    );
  }

  /**
   * Does nothing if the old type is absent, so a call after the type has already been renamed has
   * no effect.
   */
  public static void renameEntityType(final String oldName, final String newName) {
    if (((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).entityTypeExists(oldName)) {
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).renameEntityTypeRefactoring(oldName, newName);
    }
  }
}
