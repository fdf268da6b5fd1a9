/*
 * Wraps a FilterParams that is computed on demand. A subclass supplies calculateImpl, and until
 * its result is stored in source, the getters return placeholders: total -1, no found params and
 * false. The constructor computes everything at once, with no limit, on the report dispatcher
 * thread or when lazy is false; otherwise calculate() builds a job on the async UI processor that
 * runs doCalculate as the logged-in user. Both calculation paths run in a transaction, store
 * source, notify filterParamsCalculation and then set calculated. createFilterParams builds such
 * an instance, which groups a field's used values by lower-cased name and turns groups into
 * FilterParam objects, up to a limit.
 */
package jetbrains.charisma.smartui.filter;

import org.apache.commons.lang.StringUtils;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.report.ReportJobProcessor;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public abstract class LazyLoadFilterParams extends FilterParams {

  protected static final Log log = LogFactory.getLog(LazyLoadFilterParams.class);

  /**
   * Becomes true only as the last step of doCalculate or doCalculateUnlimited; calculate() checks
   * it to avoid starting a second job.
   */
  private boolean calculated;
  /**
   * Null until a calculation finishes. Every delegating method checks it, so calls made before
   * then are harmless.
   */
  private FilterParams source;

  public LazyLoadFilterParams() {
    this(true);
  }

  public LazyLoadFilterParams(boolean lazy) {
    calculated = false;
    // On the report dispatcher thread the result is computed synchronously here, as it is whenever
    // lazy is false. In all other cases nothing is computed until calculate() is called.
    boolean dispatcherThread = ((ReportJobProcessor) ServiceLocator.getBean("reportJobProcessor")).isDispatcherThread();
    if (dispatcherThread || !lazy) {
      doCalculateUnlimited();
    }
  }

  @Override
  public void loadMore() {
    // Before calculation there is nothing to load, so the call does nothing.
    if (source != null) {
      source.loadMore();
    }
  }

  @Override
  public void loadMore(boolean limited) {
    if (source != null) {
      source.loadMore(limited);
    }
  }

  @Override
  public boolean isCalculated() {
    return calculated;
  }

  /**
   * The user, their visible name and the store location are read on the caller's thread and
   * captured by the job. Nothing here waits for the job, so completion shows only through
   * calculated and filterParamsCalculation.
   */
  public void calculate() {
    if (isCalculated()) return;

    final Entity loggedInUser = CurrentUserResidence.getResident();
    final String name = ((UserImpl) DnqUtils.getPersistentClassInstance(loggedInUser, "User")).getVisibleName(loggedInUser);
    final String location = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation();

    new Job((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("asyncUIJobProcessor")) {
      @Override
      protected void execute() throws Throwable {
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedInUser);
          doCalculate();
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }

      // The job is named after the user's visible name and grouped by the entity store location.
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getGroup() {
        return location;
      }
    };
  }

  /**
   * Unlike doCalculateUnlimited, this does not call loadMore(false), so source keeps whatever
   * limited batch calculateImpl loaded.
   */
  public void doCalculate() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        source = calculateImpl();
        if (filterParamsCalculation != null) {
          filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
        }
        // Set after the notification, so a listener still sees isCalculated() as false while it
        // runs.
        calculated = true;
      }
    });
  }

  public void doCalculateUnlimited() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        source = calculateImpl();
        // The unlimited load replaces the first limited batch, so every group of values becomes a
        // FilterParam.
        source.loadMore(false);
        if (filterParamsCalculation != null) {
          filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
        }
        calculated = true;
      }
    });
  }

  @Override
  public int getTotal() {
    // -1 means the total is not known yet.
    return source == null ? -1 : source.getTotal();
  }

  @Override
  public boolean getHasQueriedInFound() {
    return source == null ? false : source.getHasQueriedInFound();
  }

  @Override
  public Set<FilterParam> getFoundParams() {
    return source == null ? SetSequence.<FilterParam>fromSet(new HashSet<FilterParam>()) : source.getFoundParams();
  }

  public abstract FilterParams calculateImpl();

  /**
   * Anonymous subclasses keep issues, project, field, user and parse result. Each loadMore call on
   * the inner FilterParams recomputes the groups from scratch.
   */
  public static FilterParams createFilterParams(final Iterable<Entity> issues, final Entity singleProject, final BaseField filterGroup, final Entity me,
                                                final ParseResult parseResult, final boolean lazy) {
    final Set<FilterParam> result = new LinkedHashSet();

    FilterParams lazyParams = new LazyLoadFilterParams(lazy) {
      @Override
      public FilterParams calculateImpl() {
        final FilterParams filterParams = new FilterParams(result) {
          @Override
          public void loadMore(boolean limited) {
            // Null values are dropped. The rest are grouped by lower-cased name in first-seen
            // order, and total counts the distinct names. For example, values named "Bug", "bug"
            // and "Task" give two groups and a total of 2.
            Iterable<IFieldValue> usedValues = filterGroup.getUsedValues(issues, singleProject, me);
            Map<String, Iterable<IFieldValue>> foundFields = MapSequence.fromMap(new LinkedHashMap<String, Iterable<IFieldValue>>(16, (float) 0.75, false));
            int total = 0;
            for (IFieldValue filterField : Sequence.fromIterable(usedValues).where(new IWhereFilter<IFieldValue>() {
              public boolean accept(IFieldValue it) {
                return it != null;
              }
            })) {
              String fieldName = filterField.getName().toLowerCase();
              Iterable<IFieldValue> filterFields = MapSequence.fromMap(foundFields).get(fieldName);
              if (filterFields == null) {
                total++;
              }
              filterFields = Sequence.fromIterable(filterFields).concat(Sequence.fromIterable(Sequence.singleton(filterField)));
              MapSequence.fromMap(foundFields).put(fieldName, filterFields);
            }

            int maxShown;
            // With a limit, the first load shows 10 groups and each later load shows the current
            // count plus FilterParamsCalculator.EXPAND_INC. For example, 10 found becomes 10 +
            // EXPAND_INC. Without lazy or limited, every group is shown.
            if (lazy && limited) {
              int paramsSize = SetSequence.fromSet(getFoundParams()).count();
              maxShown = paramsSize == 0 ? 10 : paramsSize + FilterParamsCalculator.EXPAND_INC;
            } else {
              // load all
              maxShown = Integer.MAX_VALUE;
            }

            final Set<FilterParam> foundParamsSet = new LinkedHashSet();

            boolean hasQueriedInFound = LazyLoadFilterParams.onLoadMore(filterGroup, foundFields, me, parseResult, maxShown, new _FunctionTypes._void_P1_E0<FilterParam>() {
              public void invoke(FilterParam param) {
                foundParamsSet.add(param);
              }
            });

            setHasQueriedInFound(hasQueriedInFound);

            setTotal(total);
            // The found set is replaced as a whole, not added to, so each load holds only the
            // groups from the current pass.
            this.foundParams = foundParamsSet;

            if (filterParamsCalculation != null) {
              filterParamsCalculation.updateFilterParams(this);
            }
          }
        };
        // The inner params share the outer listener, so each later load also notifies it. The
        // first batch is loaded before the inner params are returned as source.
        filterParams.setFilterParamsCalculation(this.filterParamsCalculation);
        filterParams.loadMore();
        return filterParams;
      }
    };
    lazyParams.setHasQueriedInFound(true);

    return lazyParams;
  }

  /**
   * Collects the values the parse result searched for in this field. For up to maxShow names, in
   * map order, it builds a FilterParam that is flagged when any value in its group was searched
   * for. It returns whether any group was flagged. For example, a query for "Bug" flags the "bug"
   * group.
   */
  private static boolean onLoadMore(final BaseField filterGroup, Map<String, Iterable<IFieldValue>> foundFields, final Entity user,
                                    final ParseResult parseResult, int maxShow, _FunctionTypes._void_P1_E0<? super FilterParam> found) {
    final Set<IFieldValue> queriedValues = SetSequence.fromSet(new HashSet<IFieldValue>());
    parseResult.collectSearchedValues(filterGroup, queriedValues);

    boolean hasQueriedInFound = false;
    for (String fieldName : SetSequence.fromSet(MapSequence.fromMap(foundFields).keySet()).take(maxShow)) {
      Iterable<IFieldValue> fields = MapSequence.fromMap(foundFields).get(fieldName);
      boolean queriedInFound = Sequence.fromIterable(fields).any(new IWhereFilter<IFieldValue>() {
        public boolean accept(IFieldValue it) {
          return queriedValues.contains(it);
        }
      });
      FilterParam filterParam = new FilterParam(filterGroup, queriedInFound, true, fields, parseResult, user);
      found.invoke(filterParam);
      hasQueriedInFound = hasQueriedInFound || queriedInFound;
    }
    return hasQueriedInFound;
  }
}
