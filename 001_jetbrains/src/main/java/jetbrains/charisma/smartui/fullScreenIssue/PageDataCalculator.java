/*
 * Finds where an issue sits in the sorted results of a search query, together with the issues
 * before and after it and the total count. start queues a background job that runs under the
 * starting user's bean container and principal, walks the results once and passes a PageData to
 * the callback. tick keeps the job alive and stop cancels it. The job checks for this between its
 * steps and gives up once stopped or left twenty seconds without a tick.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class PageDataCalculator {

  /**
   * Milliseconds without a tick after which the job treats itself as abandoned.
   */
  private static final long LAST_TICK_TIMEOUT = 20000L;

  /**
   * Volatile because tick and stop write these on the caller's thread while the job reads them on
   * the async processor's thread.
   */
  private volatile boolean stopped;
  private volatile long lastTickTime;
  private CalculationJob calculationJob;

  public PageDataCalculator() {
    // Starts the timeout clock at construction, so a job queued right away is not judged stale.
    this.tick();
  }

  public void start(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String query, Entity folder, Integer expectedIndex) {
    // The bean container and current user are captured here on the calling thread, because the job
    // runs on another thread and reinstalls them there.
    this.calculationJob = new CalculationJob(setPageData, issue, query, folder, expectedIndex, WebLocalScope.getContainer(), CurrentUserResidence.getResident());
    EntityStoreSharedAsyncProcessor.getInstance().queue(this.calculationJob, Priority.highest);
  }

  public void tick() {
    this.lastTickTime = System.currentTimeMillis();
  }

  public void stop() {
    this.stopped = true;
  }

  /**
   * Requires start to have been called, since it uses the job created there; it reruns the query
   * synchronously on the calling thread.
   */
  public PageData getPageDataImmediately() {
    return this.calculationJob.getSizelessPageDataImmediately();
  }

  private static IssuesVisitor indexOf(Iterable<Entity> issues, Entity issue, Integer expectedIndex) {
    Iterator<Entity> iterator = Sequence.fromIterable(issues).iterator();
    IssuesVisitor visitor;
    // Entity-store iterators yield ids through nextId, so matching compares ids and loads entities
    // only to build siblings. Other iterators are compared entity by entity.
    if (!(iterator instanceof EntityIterator)) {
      visitor = new EntityIssuesVisitor(iterator, issue);
    } else {
      visitor = new EntityIdIssuesVisitor((EntityIterator)(Object)iterator, issue.getId());
    }
    visitor.visit((expectedIndex != null ? expectedIndex : 0));
    return visitor;
  }

  private static abstract class IssuesVisitor<I extends Iterator, T> {
    private I iterator;
    private T searched;
    private Integer index;
    private PageData.Sibling prev;
    private PageData.Sibling next;

    public IssuesVisitor(I iterator, T searched) {
      this.iterator = iterator;
      this.searched = searched;
    }

    /**
     * Walks the results in one pass and stops at the element right after the match, which becomes
     * next, so the rest of the list is not read. The elements at expectedIndex - 1 and
     * expectedIndex are kept as fallback neighbours.
     */
    public void visit(int expectedIndex) {
      PageData.Sibling expectedPrev = null;
      PageData.Sibling expectedNext = null;

      int index = 0;
      T prev = null;
      while (this.iterator.hasNext()) {
        T current = next(iterator);
        if (index == (expectedIndex - 1)) {
          expectedPrev = asSibling(current, index);
        } else if (index == expectedIndex) {
          expectedNext = asSibling(current, index);
        }
        if (this.index != null) {
          next = asSibling(current, index);
          break;
        }
        if (eq(current, searched)) {
          this.index = index;
          // prev is still null at index 0, so a match on the first element has no previous
          // sibling. A match on the last element leaves next null.
          this.prev = asSibling(prev, index - 1);
        }
        prev = current;
        ++index;
      }

      // If the issue is not found, the expected index is used as its position. Example:
      // expectedIndex 5 takes element 4 as prev and element 5 as next.
      if (this.index == null) {
        this.prev = expectedPrev;
        this.next = expectedNext;
        this.index = expectedIndex;
      }
    }

    private PageData.Sibling asSibling(T t, int index) {
      Entity issue = asIssue(t);
      return (!EntityOperations.equals(issue, null) ? new PageData.Sibling(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), index) : null);
    }

    protected abstract T next(I iterator);

    protected abstract boolean eq(T a, T b);

    protected abstract Entity asIssue(T t);
  }

  private static class EntityIssuesVisitor extends IssuesVisitor<Iterator<Entity>, Entity> {
    public EntityIssuesVisitor(Iterator<Entity> iterator, Entity searched) {
      super(iterator, searched);
    }

    protected boolean eq(Entity a, Entity b) {
      return EntityOperations.equals(a, b);
    }

    protected Entity next(Iterator<Entity> iterator) {
      return iterator.next();
    }

    protected Entity asIssue(Entity t) {
      return t;
    }
  }

  private static class EntityIdIssuesVisitor extends IssuesVisitor<EntityIterator, EntityId> {
    public EntityIdIssuesVisitor(EntityIterator iterator, EntityId searched) {
      super(iterator, searched);
    }

    protected boolean eq(EntityId a, EntityId b) {
      return a == b || a != null && a.equals(b);
    }

    protected EntityId next(EntityIterator iterator) {
      return iterator.nextId();
    }

    protected Entity asIssue(EntityId t) {
      // Loads the entity from the current transient session, so this must run inside a transaction
      // such as the one opened in execute.
      return (t != null ? DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(t), "Issue") : null);
    }
  }

  private class CalculationJob extends Job {

    private _FunctionTypes._void_P1_E0<? super PageData> setPageData;
    private Entity issue;
    private String query;
    private BeanContainer container;
    private Entity currentUser;
    private Entity folder;
    private Integer expectedIndex;

    private CalculationJob(_FunctionTypes._void_P1_E0<? super PageData> setPageData, Entity issue, String query, Entity folder, Integer expectedIndex, BeanContainer container, Entity currentUser) {
      this.setPageData = setPageData;
      this.issue = issue;
      this.query = query;
      this.folder = folder;
      this.expectedIndex = expectedIndex;
      this.container = container;
      this.currentUser = currentUser;
    }

    protected void execute() throws Throwable {
      try {
        // Installs the captured container and, inside the transaction, the captured user as the
        // temporary principal. Both finally blocks undo these even when doExecute throws.
        WebLocalScope.setLocalBeanContainer(container);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            try {
              ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(currentUser);
              doExecute();
            } finally {
              ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
          }
        });
      } finally {
        WebLocalScope.removeLocalBeanContainer();
      }
    }

    private void doExecute() {
      if (isStopped()) {
        return;
      }

      Iterable<Entity> issues = parse();
      if (isStopped()) {
        return;
      }

      IssuesVisitor visitor = PageDataCalculator.indexOf(issues, issue, expectedIndex);
      PageData pageData = PageData.NO_PAGER;
      if (visitor.index != null) {
        if (isStopped()) {
          return;
        }
        // The total is counted only after a stop check, so a stopped job skips the count.
        int size = QueryOperations.getSize(issues);
        pageData = new PageData(visitor.index, visitor.prev, visitor.next, size);
      }

      if (isStopped()) {
        return;
      }

      // The callback runs on the job thread, and only if no stop was seen just before it.
      this.setPageData.invoke(pageData);
    }

    public PageData getSizelessPageDataImmediately() {
      Iterable<Entity> issues = parse();
      IssuesVisitor issuesVisitor = PageDataCalculator.indexOf(issues, issue, expectedIndex);
      PageData pageData = PageData.NO_PAGER;
      if (issuesVisitor.index != null) {
        // A size of -1 means the total was not counted.
        pageData = new PageData(issuesVisitor.index, issuesVisitor.prev, issuesVisitor.next, -1);
      }
      return pageData;
    }

    private Iterable<Entity> parse() {
      Context context = new Context();
      // The folder limits the query only when it is set and not removed; otherwise null is passed
      // as the scope.
      ParseResult parseResult = ((Parser)ServiceLocator.getBean("parser")).parse((!EntityOperations.equals(folder, null) && !EntityOperations.isRemoved(folder) ? QueryOperations.singleton(folder) : null), query, context);
      return new RequestBuilder(parseResult, context).secure().sort().issues();
    }

    private boolean isStopped() {
      // Example: with the last tick at 1,000 ms, a check at 21,001 ms gives 20,001 > 20,000, so
      // the job counts as stopped even though stop was never called.
      return PageDataCalculator.this.stopped || System.currentTimeMillis() - PageDataCalculator.this.lastTickTime > LAST_TICK_TIMEOUT;
    }
  }
}
