/*
 * Keeps a persistent queue of named time events per issue and fires them through one shared job.
 * add stores a new event or changes the time of an existing one, and reschedule queues the job on
 * the subclass's JobProcessor at the earliest stored time. When the job runs, it loads the events
 * due within EPS of now and hands each to the subclass's run, in batched transactions, deleting
 * each one afterwards. It then calls reschedule so the next remaining event gets queued.
 * Subclasses supply run and getJobProcessor.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public abstract class ScheduledEventsQueue {

  /**
   * Lookahead added to the current time when collecting due events: an event scheduled 30 seconds
   * from now is already handled by the current run.
   */
  private static Period EPS = Period.minutes(1);

  /**
   * Cap on the events loaded in one job run. Any extra events stay stored, and the reschedule at
   * the end of the run finds the earliest of them.
   */
  private static int MAX_EVENTS_ONE_HANDLE = 1000;

  protected static Log log = LogFactory.getLog(ScheduledEventsQueue.class);

  /**
   * The single job instance queued by every reschedule call; its group is the location of the
   * persistent entity store.
   */
  private final ScheduledEventsQueue.RunnerJob job = new ScheduledEventsQueue.RunnerJob(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation());

  protected ScheduledEventsQueue() {
  }

  /**
   * Called once per due event inside a batch transaction; if it throws, the job logs the error and
   * still removes the event.
   */
  protected abstract void run(Entity issue, String event);

  protected abstract JobProcessor getJobProcessor();

  /**
   * At most one ScheduledEvent is kept per issue and event name. If one exists, only its time is
   * overwritten, so adding the same event twice keeps the time from the later call.
   */
  public void add(final Entity issue, final Long time, final String event) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity scheduledEvent = (Entity) QueryOperations.getFirst(QueryOperations.query(null, "ScheduledEvent", new And(new LinkEqual("issue", issue), new PropertyEqual("event", event))));
        if (EntityOperations.equals(scheduledEvent, null)) {
          if (log.isDebugEnabled()) {
            log.debug("Add new schedule event [" + event + "] at [" + DateTimeOperations.print(DateTimeOperations.convert(time, DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), Locale.ENGLISH) + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
          }
          ScheduledEventImpl.constructor(issue, time, event);
        } else {
          PrimitiveAssociationSemantics.set(scheduledEvent, "time", time);
        }
      }
    });

  }

  /**
   * Sorted by ascending time, so the first entity is the earliest event, or null when the queue is
   * empty.
   */
  private Entity findMin() {
    return (Entity) QueryOperations.getFirst(QueryOperations.query(QueryOperations.queryGetAll("ScheduledEvent"), "ScheduledEvent", new SortByProperty(null, "time", true)));
  }

  /**
   * With an empty queue, nothing is queued; otherwise the job is queued at the earliest event's
   * time.
   */
  public void reschedule() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity event = findMin();
        if (!(EntityOperations.equals(event, null))) {
          if (log.isDebugEnabled()) {
            log.debug("Reschedule next nearest time event [" + (String) PrimitiveAssociationSemantics.get(event, "event", String.class, null) + "] at [" + DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(event, "time", null), DateTimeZone.getDefault()), DateTimeFormat.longDateTime(), Locale.ENGLISH) + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(event, "issue"), "Issue")).getId(AssociationSemantics.getToOne(event, "issue")) + "]");
          }
          getJobProcessor().queueAt(job, (Long) PrimitiveAssociationSemantics.get(event, "time", null));
        }
      }
    });
  }

  public class RunnerJob extends Job {
    private String group;

    private RunnerJob(String group) {
      this.group = group;
    }

    protected void execute() throws Throwable {
      // Batch size per transaction. With 250 due events, the loop runs at offsets 0, 100 and 200,
      // and the last batch takes the remaining 50.
      final int bagSize = 100;
      // A list built once at the start of the run; events added while it runs are not in it and
      // are left for the reschedule at the end.
      final List<Entity> events = getEvents();
      final Wrappers._long size = new Wrappers._long();
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          size.value = QueryOperations.getSize(events);
        }
      });

      // handle the due events in batches, one transaction per batch
      Wrappers._int i = new Wrappers._int(0);
      while (i.value < size.value) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            for (Entity event : Sequence.fromIterable((Iterable<Entity>) QueryOperations.take(QueryOperations.skip(events, i.value), bagSize))) {

              try {
                ScheduledEventsQueue.this.run(AssociationSemantics.getToOne(event, "issue"), (String) PrimitiveAssociationSemantics.get(event, "event", String.class, null));
              } catch (Exception e) {
                if (log.isErrorEnabled()) {
                  log.error("Error while handling time event", e);
                }

              }
              // Runs whether or not run threw, so a failing event is dropped rather than retried.
              EntityOperations.remove(event);
            }
          }
        });
        i.value += bagSize;

      }

      // Queues the job for the earliest event still stored, which includes events beyond
      // MAX_EVENTS_ONE_HANDLE and events added during this run.
      ScheduledEventsQueue.this.reschedule();
    }

    /**
     * Due means a time strictly below now plus EPS, because previousLess sets the range's upper
     * end just below that threshold. Results are sorted by time, capped at MAX_EVENTS_ONE_HANDLE
     * and copied into a list inside their own transaction.
     */
    private List<Entity> getEvents() {
      final Long treshold = DateTimeArithmetics.plus(System.currentTimeMillis(), EPS);
      return (List) _Txn.eval(new _FunctionTypes._return_P0_E0<IListSequence<Entity>>() {
        public IListSequence<Entity> invoke() {
          return Sequence.<Entity>fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.query(QueryOperations.query(null, "ScheduledEvent", new PropertyRange("time", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(treshold, Long.class))), "ScheduledEvent", new SortByProperty(null, "time", true)), MAX_EVENTS_ONE_HANDLE))).toListSequence();
        }
      });
    }

    public String getName() {
      return "Trig statemachine time events";
    }

    @Override
    public String getGroup() {
      return this.group;
    }

  }
}
