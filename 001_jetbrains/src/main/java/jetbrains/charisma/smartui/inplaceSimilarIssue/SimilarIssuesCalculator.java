/*
 * Finds issues whose text resembles a given issue and hands them back, either directly through the
 * static findSimilar or through a job queued on the asyncUIJobProcessor bean. The job runs on the
 * processor's thread with the caller's bean container restored. It snapshots the issue's summary
 * and description, computes results, passes them to a callback inside a transaction, and repeats
 * while the text changed during the search. The text index supplies a scored stream, and
 * findSimilarRaw reorders it so that one same-project issue at a time competes with a doubled
 * score. Filters then drop issues the user can't read, drafts and deleted issues, and keep one
 * issue per nonzero duplicate cluster, capped at count.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.impl.MySimilarResultsEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

public class SimilarIssuesCalculator {
  public static int NEW_ISSUE_SIMILAR = 7;

  protected static Log log = LogFactory.getLog(SimilarIssuesCalculator.class);

  /**
   * The user on whose behalf searches run: it is passed to each job as the requester, whose READ
   * access later filters the results.
   */
  private Entity owner;

  public SimilarIssuesCalculator(Entity owner) {
    this.owner = owner;

  }

  /**
   * Returns at once, and the list reaches onFinish later on the processor's thread, possibly more
   * than once if the issue's text changes while searching. count must be positive, or the static
   * findSimilar throws when the job runs.
   */
  public void findSimilar(Entity issue, int count, _FunctionTypes._void_P1_E0<? super List<Entity>> onFinish) {
    // The bean container is taken from the calling thread here because the job runs on another
    // thread, where execute installs it again.
    SimilarIssuesSearchJob searchJob = new SimilarIssuesSearchJob(issue, owner, onFinish, WebLocalScope.getContainer(), count);
    if (SimilarIssuesCalculator.log.isInfoEnabled()) {
      SimilarIssuesCalculator.log.info("added search job: " + searchJob.getId());
    }
    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("asyncUIJobProcessor")).queue(searchJob, Priority.highest);
  }


  /**
   * Holds everything a search needs so it can run away from the calling thread; the sample issue
   * is also handed to the CharismaJob base.
   */
  public class SimilarIssuesSearchJob extends CharismaJob {
    private final Entity sample;
    private final _FunctionTypes._void_P1_E0<? super List<Entity>> handleSearchFinish;
    private final Entity requester;
    private final BeanContainer container;
    private final int count;


    public SimilarIssuesSearchJob(Entity issue, Entity requester, _FunctionTypes._void_P1_E0<? super List<Entity>> onFinish, BeanContainer container, int count) {
      super(issue);
      this.sample = issue;
      this.handleSearchFinish = onFinish;
      this.requester = requester;
      this.container = container;
      this.count = count;

    }

    /**
     * The container is installed only while doExecute runs and is removed in finally, so a failing
     * search does not leave it attached to the processor's thread.
     */
    protected void execute() throws Throwable {
      try {
        WebLocalScope.setLocalBeanContainer(container);
        doExecute();
      } finally {
        WebLocalScope.removeLocalBeanContainer();
      }
    }

    private void doExecute() {
      // Holds the start time, then the elapsed nanoseconds; the Wrappers holder lets the anonymous
      // transaction blocks write to it.
      final Wrappers._long t = new Wrappers._long(System.nanoTime());
      final Wrappers._long attempt = new Wrappers._long(0L);
      // Each pass snapshots summary and description, then searches and reports in one transaction.
      // A second transaction checks whether either field changed meanwhile, and if so the search
      // repeats, so the last list given to the callback matches the current text.
      do {
        final Wrappers._T<String> summary = new Wrappers._T<String>();
        final Wrappers._T<String> description = new Wrappers._T<String>();
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            summary.value = PrimitiveAssociationSemantics.get(sample, "summary", String.class, null);
            description.value = PrimitiveAssociationSemantics.getBlobAsString(sample, "description");
            if (SimilarIssuesCalculator.log.isDebugEnabled()) {
              SimilarIssuesCalculator.log.debug("Looking for similar for [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(sample, "Issue")).getId(sample) + "]: " + summary.value);
            }
            // Called inside the transaction so the callback can still read the returned entities.
            handleSearchFinish.invoke(SimilarIssuesCalculator.findSimilar(sample, requester, count));
          }
        });
        final Wrappers._boolean summaryAndDescrChanged = new Wrappers._boolean(false);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Compares the snapshot with fresh values; the helpers treat two nulls as equal, so a
            // missing summary does not count as a change.
            summaryAndDescrChanged.value = notEquals(summary.value, PrimitiveAssociationSemantics.get(sample, "summary", String.class, null)) || notEqualsAlt(description.value, PrimitiveAssociationSemantics.getBlobAsString(sample, "description"));
          }
        });
        // attempt is incremented on every pass before the check, so it ends equal to the number of
        // passes, at most 101. Passes with attempt 0 to 99 may continue, while the one with
        // attempt 100 fails 100 < 100 and breaks with attempt at 101.
        if (!(attempt.value++ < 100 && summaryAndDescrChanged.value)) {
          break;
        }
      } while (true);
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          t.value = (System.nanoTime() - t.value);
          if (log.isDebugEnabled()) {
            // Dividing the nanoseconds by 1,000,000 gives milliseconds, e.g. 2,500,000 ns prints
            // as 2.50ms; attempts are reported only when more than one pass ran.
            log.debug("Get similar issues for [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(sample, "Issue")).getId(sample) + "] in " + String.format("%.2f", t.value / 1000000d) + "ms " + (attempt.value > 1 ? " using " + attempt.value + " attempts" : ""));
          }
        }
      });
    }
  }

  /**
   * A same-project issue competes at twice its index score, e.g. 0.4 counts as 0.8.
   */
  private static float turnScoreForIssuesFromTheSameProject(float score) {
    return score * 2;
  }

  // Merges issues of the sample's project (with a boosted score) into the other similar issues ordered by score.
  private static Iterable<Entity> findSimilarRaw(final Entity issue, int max) {
    EntityIterable similar = new MySimilarResultsEntityIterable((TextIndexManager) ServiceLocator.getBean("textIndexManager"), issue);
    final Entity sampleProject = AssociationSemantics.getToOne(issue, "project");
    EntityIterator entityIterator = similar.iterator();
    // Without a PropertyValueIterator there is no per-issue score to compare, so nothing is
    // returned.
    if (!(entityIterator instanceof PropertyValueIterator)) {
      return Collections.<Entity>emptyList();
    }

    // The iterator is obtained once, outside the closure, so every iteration of the returned
    // sequence draws from the same stream; it is meant to be consumed a single time.
    final PropertyValueIterator iter = (PropertyValueIterator)entityIterator;
    return Sequence.fromClosure(new ISequenceClosure<Entity>() {
      public Iterable<Entity> iterable() {
        return new Iterable<Entity>() {
          public Iterator<Entity> iterator() {
            // __CP__ is the resume point: each yield hands out one element, and the next
            // moveToNext call continues at the case stored just before it.
            return new YieldingIterator<Entity>() {
              private int __CP__ = 0;
              // Other-project issues with their scores, kept in the order the index returned them;
              // at most one same-project issue is held aside in fromTheSameProjectIssue.
              private Queue<Pair<Entity, Float>> queue;
              private Entity fromTheSameProjectIssue;
              private float fromTheSameProjectIssueScore;
              private Entity issue;
              private float score;
              private Pair<Entity, Float> peek;

              protected boolean moveToNext() {
                while (true) {
                  switch (__CP__) {
                    default:
                      return false;
                    case -1:
                      assert false : "Internal error";
                      return false;
                    case 0:
                      queue = new ArrayDeque<Pair<Entity, Float>>();
                      fromTheSameProjectIssue = null;
                      __CP__ = 6;
                      break;
                    case 6:
                      if (iter.hasNext()) {
                        __CP__ = 7;
                        break;
                      }
                      __CP__ = 8;
                      break;
                    case 7:
                      if (log.isTraceEnabled()) {
                        log.trace("--------");
                      }
                      __CP__ = 10;
                      break;
                    case 8:
                      __CP__ = 38;
                      break;
                    case 10:
                      // Reading stops as soon as a same-project issue is pending, so at most one
                      // is held at a time; other-project issues read before it are queued.
                      if (EntityOperations.equals(fromTheSameProjectIssue, null) && iter.hasNext()) {
                        __CP__ = 11;
                        break;
                      }
                      __CP__ = 12;
                      break;
                    case 11:
                      // The index yields persistent entities, which are wrapped in the current
                      // transient session and cast to Issue before their project is read.
                      issue = DnqUtils.cast(DnqUtils.getCurrentTransientSession().newEntity((Entity) iter.next()), "Issue");
                      // currentValue belongs to the entity just returned by next, so it must be
                      // read right after it.
                      score = (Float) iter.currentValue();
                      if (log.isTraceEnabled()) {
                        log.trace("Next issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " with score " + score);
                      }
                      __CP__ = 16;
                      break;
                    case 12:
                      __CP__ = 21;
                      break;
                    case 16:
                      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), sampleProject)) {
                        __CP__ = 17;
                        break;
                      }
                      __CP__ = 19;
                      break;
                    case 17:
                      fromTheSameProjectIssueScore = turnScoreForIssuesFromTheSameProject(score);
                      fromTheSameProjectIssue = issue;
                      __CP__ = 12;
                      break;
                    case 19:
                      queue.add(new Pair<Entity, Float>(issue, score));
                      __CP__ = 10;
                      break;
                    case 21:
                      // With a same-project issue pending, queued issues are released while their
                      // score beats its doubled score, and the first queued issue that doesn't
                      // beat it lets the pending one go first. Example: A (other, 0.9), B (same,
                      // 0.4), C (other, 0.5) come out as A, B, C. B's 0.8 loses to A's 0.9, then
                      // the queue is empty and B is yielded before C is read.
                      if (!(EntityOperations.equals(fromTheSameProjectIssue, null))) {
                        __CP__ = 22;
                        break;
                      }
                      __CP__ = 6;
                      break;
                    case 22:
                      __CP__ = 23;
                      break;
                    case 23:
                      // An empty queue means nothing higher is waiting, so the pending issue is
                      // yielded directly.
                      if (queue.isEmpty()) {
                        __CP__ = 24;
                        break;
                      }
                      __CP__ = 27;
                      break;
                    case 24:
                      __CP__ = 25;
                      break;
                    case 25:
                      __CP__ = 26;
                      this.yield(fromTheSameProjectIssue);
                      return true;
                    case 26:
                      fromTheSameProjectIssue = null;
                      __CP__ = 6;
                      break;
                    case 27:
                      __CP__ = 28;
                      break;
                    case 28:
                      if (!(queue.isEmpty())) {
                        __CP__ = 29;
                        break;
                      }
                      // If the queue drains while an issue is still pending, control returns to
                      // reading. Because the issue is still pending, nothing new is read, and case
                      // 23 yields it, or case 38 does once the index is exhausted.
                      __CP__ = 6;
                      break;
                    case 29:
                      peek = queue.peek();
                      __CP__ = 32;
                      break;
                    case 32:
                      if (fromTheSameProjectIssueScore >= (Float) peek.getSecond()) {
                        __CP__ = 33;
                        break;
                      }
                      __CP__ = 36;
                      break;
                    case 33:
                      __CP__ = 34;
                      break;
                    case 34:
                      __CP__ = 35;
                      this.yield(fromTheSameProjectIssue);
                      return true;
                    case 35:
                      // Lower-scoring issues may remain queued; they wait for later same-project
                      // issues to compete with them or for the index to run out.
                      fromTheSameProjectIssue = null;
                      __CP__ = 6;
                      break;
                    case 36:
                      __CP__ = 37;
                      break;
                    case 37:
                      __CP__ = 28;
                      this.yield(queue.poll().getFirst());
                      return true;
                    case 38:
                      // Once the index is exhausted, the buffered issues are drained in queue
                      // order.
                      if (!(queue.isEmpty())) {
                        __CP__ = 39;
                        break;
                      }
                      // A resume point with no matching case, so the call after the last yield
                      // falls to default and ends the sequence.
                      __CP__ = 1;
                      // a same-project issue may still be pending when the results run out
                      if (fromTheSameProjectIssue != null) {
                        Entity pending = fromTheSameProjectIssue;
                        fromTheSameProjectIssue = null;
                        this.yield(pending);
                        return true;
                      }
                      break;
                    case 39:
                      __CP__ = 40;
                      break;
                    case 40:
                      __CP__ = 38;
                      this.yield(queue.poll().getFirst());
                      return true;
                  }
                }
              }
            };
          }
        };
      }
    });
  }

  /**
   * Keeps only issues from the reordered stream that loggedInUser may read, that are not drafts
   * and that are not marked deleted.
   */
  private static Iterable<Entity> findSimilarSecuredWithDuplicates(final Entity sample, final Entity loggedInUser, int max) {
    Iterable<Entity> issues = SimilarIssuesCalculator.findSimilarRaw(sample, max);
    return Sequence.<Entity>fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, loggedInUser, it) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it)) && !(((Boolean) PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null)));
      }
    });
  }

  public static List<Entity> findSimilar(Entity sample, Entity loggedInUser, int count) {
    // count must be at least 1, since it caps the returned list.
    if (count <= 0) throw new IllegalArgumentException();

    // Clusters already represented, seeded with the sample's own cluster so that issues sharing it
    // are excluded; a cluster value of 0 means the issue belongs to none.
    final LongHashSet duplicateClusters = new LongHashSet();
    long duplicateCluster = (long) (Long) PrimitiveAssociationSemantics.get(sample, "duplicateCluster", Long.class, null);
    if (duplicateCluster != 0) {
      duplicateClusters.add(duplicateCluster);
    }
    Iterable<Entity> result = Sequence.<Entity>fromIterable(SimilarIssuesCalculator.findSimilarSecuredWithDuplicates(sample, loggedInUser, count)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        long duplicateCluster = (long) (Long) PrimitiveAssociationSemantics.get(it, "duplicateCluster", Long.class, null);
        if (duplicateCluster == 0) {
          return true;
        }
        // add reports whether the cluster is new, so only the first issue of each nonzero cluster
        // passes. Example: sample in cluster 5 with candidates X(0), Y(5), Z(8), W(8) gives X and
        // Z. The filter changes duplicateClusters, so the result is turned into a list once below.
        return duplicateClusters.add(duplicateCluster);
      }
    });
    // Skipping 0 and taking count elements caps the list at count; fewer come back when the
    // filtered stream runs out.
    return Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(result, 0), count - 0)).toListSequence();
  }

  /**
   * Null-safe inequality: two nulls are equal, a null and a non-null differ, and otherwise equals
   * decides.
   */
  private static boolean notEquals(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

  /**
   * Same rule as notEquals, used for the description comparison.
   */
  private static boolean notEqualsAlt(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
