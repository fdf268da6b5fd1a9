/*
 * Removes corrupted entries from the text history of comments. Text-change events newer than a
 * fixed cut-off are loaded into memory, and in units each event leads to its comment, which is
 * checked only once. For that comment the current text is rolled back through its text events in
 * reverse order. Any event whose old value cannot be rebuilt throws, is removed and marks the
 * comment as corrupted, and corrupted comments are counted and logged. The refactoring is then
 * recorded as applied.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Refactoring_JT_23421 extends Refactoring {
  /**
   * Member name carried by events that change a comment's text, and also the name of the comment's
   * blob property that is read.
   */
  private static final String COMMENT_TEXT_MEMBER_NAME = "text";

  protected static Log log = LogFactory.getLog(Refactoring_JT_23421.class);

  @Override
  public void apply(final Entity metaEntity) {
    // Fixed cut-off: only events with a timestamp strictly after it are examined.
    final Long minLastUpdatedDate = DateTimeOperations.convert(new Date(114, 0, 1));

    // Comments already checked, so a comment with several suspect events is rolled back only once.
    final Set<Entity> processedComments = SetSequence.fromSet(new HashSet<Entity>());
    final Wrappers._int corruptedComments = new Wrappers._int(0);
    // Loaded into a list up front so the skip and take offsets stay stable while events are
    // removed below.
    final List<Entity> suspectedEvents = Sequence.fromIterable(QueryOperations.query(null, "PersistentEvent", new And(new PropertyRange("timestamp", PrimitiveAssociationSemantics.<Long>nextGreater(minLastUpdatedDate, Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyEqual("memberName", COMMENT_TEXT_MEMBER_NAME)))).toListSequence();
    final Wrappers._int processedEvents = new Wrappers._int(0);

    doUnit("processed %d comment text persistent events", QueryOperations.getSize(suspectedEvents), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        int processedInUnit = 0;
        for (Entity suspectedEvent : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(suspectedEvents, processedEvents.value), count))) {
          // Counted before any skip, so the offset also advances past removed events and events
          // that do not point to a comment.
          processedInUnit++;
          // Skips events already removed earlier in this run, when their comment's history was
          // checked.
          if (EntityOperations.isRemoved(suspectedEvent)) {
            continue;
          }
          Entity target = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(suspectedEvent,"PersistentEvent")).getTarget(suspectedEvent);
          if (!(DnqUtils._instanceOf(target, "IssueComment")) || QueryOperations.contains(processedComments, target)) {
            continue;
          }
          Comparable currentValue = PrimitiveAssociationSemantics.getBlobAsString(DnqUtils.<Entity>cast(target, "IssueComment"), COMMENT_TEXT_MEMBER_NAME);
          boolean corrupted = false;
          // Walks the comment's text events in reverse order, each step turning currentValue into
          // that event's old value.
          for (final Entity textEvent : Sequence.fromIterable(QueryOperations.reverse(QueryOperations.query(EventMethods.getPersistentEvents(target), "PersistentEvent", new PropertyEqual("memberName", COMMENT_TEXT_MEMBER_NAME))))) {
            try {
              currentValue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(textEvent,"PersistentEvent")).getOldPropertyValue(currentValue, textEvent);
            } catch (RuntimeException ex) {
              corrupted = true;
              if (log.isInfoEnabled()) {
                log.info("Persistent event " + EventMethods.toDebugString(textEvent) + " successfully removed");
              }
              EntityOperations.remove(textEvent);
            }
          }
          if (corrupted) {
            corruptedComments.value++;
            if (log.isInfoEnabled()) {
              log.info("Fixed corrupted comment " + target.toIdString() + " in issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(target, "IssueComment"), "issue"),"Issue")).getId(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(target, "IssueComment"), "issue")));
            }
          }
          SetSequence.fromSet(processedComments).addElement(target);
        }
        processedEvents.value += processedInUnit;
        return processedInUnit;
      }
    });
    if (log.isInfoEnabled()) {
      log.info("Total: fixed " + corruptedComments.value + " corrupted comments");
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaEntity);
  }

}
