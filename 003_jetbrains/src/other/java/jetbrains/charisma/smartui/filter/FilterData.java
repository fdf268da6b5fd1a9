/*
 * Holds the server-side state of an issue filter: a base filter parsed from the query, and a
 * checked filter that narrows it by the parameters ticked in each group. The selection lives in
 * checkedParams, one set per group. Every change reparses the query into checkedFilter, conjoins
 * each group's parameters and clears the cached checked size. Sizes are computed lazily and
 * cached, with -1 meaning not computed. Setters for selection and sort return
 * checkedFilter.build(), the query string for the new state.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

public class FilterData implements Serializable {
  private static int SECURITY_GROUPS_IN_MEMORY_THRESHOLD = 500;

  private ParseResult baseFilter;
  private ParseResult checkedFilter;
  private Map<BaseField, Set<FilterParam>> checkedParams;
  private Entity project;
  private String query;
  private Entity user;
  private Boolean baseHasResults;
  /**
   * -1 until computed. baseSize is kept for the object's life, while checkedSize is cleared
   * whenever the selection changes or reset runs.
   */
  private int baseSize = -1;
  private int pageSize = -1; 
  private int checkedSize = -1;


  public FilterData(Entity project, String query, Entity user, int pageSize) {
    Context context = new Context();
    context.setProject(project);
    // Both filters start from the same query, so with nothing checked the checked filter matches
    // the base one.
    baseFilter = IssueSearchRequest.getInstance().parse(query, context);
    checkedFilter = IssueSearchRequest.getInstance().parse(query, context);
    this.project = project;
    this.query = query;
    this.user = user;
    this.pageSize = pageSize;
  }

  public ParseResult getFilter() {
    return baseFilter;
  }

  public ParseResult getCheckedFilter() {
    return checkedFilter;
  }

  public int getSize(boolean base) {
    int size = base ? baseSize : checkedSize;
    if (size < 0) {
      Iterable<Entity> issues = getIssues(base, true, false);
      size = SizeUtil.count(issues);
      // A quick count is trusted only above the page size. When it is unknown (-1) or small, the
      // exact size is taken from the query: with pageSize 20, a quick count of 15 is recomputed,
      // while 300 is kept.
      if(size == -1 || size <= pageSize)
        size = QueryOperations.getSize(issues);
      if (base) {
        baseSize = size;
      } else {
        checkedSize = size;
      }
    }
    return size;
  }

  /**
   * Returns a size and whether it is exact. Without a cached or quick count, it only checks
   * whether anything lies past minResults. With minResults 50 and 80 matching issues it returns
   * (50, false), meaning at least 50; with 30 issues it computes and caches the exact size and
   * returns (30, true).
   */
  public Tuples._2<Integer, Boolean> getAtLeastBaseResults(int minResults) {
    if (baseSize >= 0)
      return MultiTuple.from(baseSize, true);

    Iterable<Entity> issues = getIssues(true, true, false);

    int count = SizeUtil.count(issues);
    if (count >= 0) {
      baseSize = count;
      return MultiTuple.from(count, true);
    }

    boolean hasMore = !QueryOperations.isEmpty(QueryOperations.skip(issues, minResults));

    return hasMore ? MultiTuple.from(minResults, false) : MultiTuple.from(getSize(true), true);
  }

  public boolean hasResults(boolean base) {
    if (base && baseHasResults != null)
      return baseHasResults;

    // Issues are fetched without query-side group security and then filtered in memory by the
    // current resident's group permissions. Only the base answer is cached, since the checked
    // filter changes.
    Iterable<Entity> issues = getIssues(base, true, false, false);
    boolean result = !QueryOperations.isEmpty(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyGroupPermissionsInMemory(issues, CurrentUserResidence.getResident()));
    if (base)
      baseHasResults = result;
    return result;
  }

  public Iterable<Entity> getPage(int from, int pageSize) {
    Iterable<Entity> issues;

    // Pages starting below SECURITY_GROUPS_IN_MEMORY_THRESHOLD, inside a request, check group
    // permissions in memory. For example, from 100 takes that path, while from 600, or any call
    // outside a request, leaves group security to the query.
    if (from < SECURITY_GROUPS_IN_MEMORY_THRESHOLD && BaseApplication.isInsideRequestProcessing())
      issues = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyGroupPermissionsInMemory(getIssues(true, true, true, false), CurrentUserResidence.getResident());
    else
      issues = getIssues(true, true, true);

    Iterable skipped = QueryOperations.skip(issues, from);
    // The take count reduces to pageSize, so from 40 with pageSize 20 yields issues 40 to 59.
    return QueryOperations.take(skipped, from + pageSize - from);
  }

  /**
   * Builds a fresh project Context on each call and runs the base or checked filter for the stored
   * user; nothing is cached here.
   */
  public Iterable<Entity> getIssues(boolean base, boolean secured, boolean sorted, boolean securedByGroups) {
    ParseResult parseResult = base ? baseFilter : checkedFilter;
    Context context = new Context();
    context.setProject(project);
    Iterable<Entity> issues = IssueSearchRequest.getInstance().getIssues(parseResult, context, user, secured, sorted, securedByGroups);
    return issues;
  }

  public Iterable<Entity> getIssues(boolean base, boolean secured, boolean sorted) {
    return getIssues(base, secured, sorted, true);
  }

  /**
   * The selection and its size are cleared, and checkedFilter is parsed again from the query.
   */
  public void reset() {
    this.checkedSize = -1;
    this.checkedParams = null;
    Context context = new Context();
    context.setProject(project);
    checkedFilter = IssueSearchRequest.getInstance().parse(query, context);
  }

  /**
   * A parameter counts as checked only if it sits in its own group's set. With no selection at
   * all, every parameter reports false.
   */
  public boolean isChecked(FilterParam filterParam) {
    boolean checked = false;
    if (checkedParams != null) {
      Set<FilterParam> filterParams = MapSequence.fromMap(checkedParams).get(filterParam.getFilterGroup());
      if (filterParams != null) {
        checked = SetSequence.fromSet(filterParams).contains(filterParam);
      }
    }
    return checked;
  }

  /**
   * Checking creates the map and the group set on demand; the LinkedHashSet keeps tick order and
   * ignores a repeat. Unchecking in a group never used changes nothing and skips the rebuild. A
   * null parameter just returns the current query string.
   */
  public String setChecked(FilterParam filterParam, boolean checked) {
    if (filterParam != null) {
      BaseField filterGroup = filterParam.getFilterGroup();
      if (checked) {
        if (checkedParams == null) {
          checkedParams = MapSequence.fromMap(new HashMap<BaseField, Set<FilterParam>>());
        }

        Set<FilterParam> filterParams = MapSequence.fromMap(checkedParams).get(filterGroup);
        if (filterParams == null) {
          filterParams = SetSequence.fromSet(new LinkedHashSet<FilterParam>());
          MapSequence.fromMap(checkedParams).put(filterGroup, filterParams);
        }

        SetSequence.fromSet(filterParams).addElement(filterParam);
        applyFilterParams();
      } else if (checkedParams != null) {
        Set<FilterParam> filterParams = MapSequence.fromMap(checkedParams).get(filterGroup);
        if (filterParams != null) {
          SetSequence.fromSet(filterParams).removeElement(filterParam);
          applyFilterParams();
        }
      }
    }
    return checkedFilter.build();
  }


  // since no params checked means all params checked
  public boolean areAllChecked(BaseField filterGroup) {
    boolean allChecked = true;
    if (checkedParams != null) {
      Set<FilterParam> filterParams = MapSequence.fromMap(checkedParams).get(filterGroup);
      allChecked = SetSequence.fromSet(filterParams).isEmpty();
    }
    return allChecked;
  }

  /**
   * Dropping the group's key removes its conjunct entirely, so that group no longer narrows the
   * checked filter.
   */
  public String setAllChecked(BaseField filterGroup) {
    if (checkedParams != null) {
      MapSequence.fromMap(checkedParams).removeKey(filterGroup);
      applyFilterParams();
    }
    return checkedFilter.build();
  }

  public boolean isAnyChecked() {
    return MapSequence.fromMap(checkedParams).isNotEmpty();
  }

  public String setSort(BaseField category) {
    // Replaces all sort properties with this one field, passing a null direction.
    checkedFilter.setSortProperties(Sequence.singleton(MultiTuple.from(category, (Boolean) null)));
    return checkedFilter.build();
  }

  public String addSort(BaseField category) {
    Iterable<Tuples._2<BaseField, Boolean>> sortProperties = checkedFilter.getSortProperties();
    // Appends to the end of the current sort properties. A field already present is not removed
    // first, so it can appear twice.
    sortProperties = Sequence.fromIterable(sortProperties).concat(Sequence.fromIterable(Sequence.singleton(MultiTuple.from(category, (Boolean) null))));
    checkedFilter.setSortProperties(sortProperties);
    return checkedFilter.build();
  }

  public String deleteSort(final BaseField category) {
    Iterable<Tuples._2<BaseField, Boolean>> currentSortProperties = checkedFilter.getSortProperties();
    checkedFilter.setSortProperties(Sequence.fromIterable(currentSortProperties).where(new IWhereFilter<Tuples._2<BaseField, Boolean>>() {
      public boolean accept(Tuples._2<BaseField, Boolean> it) {
        // Fields are compared by reference, and every matching entry is removed.
        return it._0() != category;
      }
    }));
    return checkedFilter.build();
  }

  /**
   * Because checkedFilter is parsed anew from query, sort properties changed through setSort,
   * addSort or deleteSort give way to those the query itself yields.
   */
  private void applyFilterParams() {
    checkedSize = -1;

    Context context = new Context();
    context.setProject(project);
    checkedFilter = IssueSearchRequest.getInstance().parse(query, context);
    for (BaseField filterGroup : SetSequence.fromSet(MapSequence.fromMap(checkedParams).keySet())) {
      conjunct(filterGroup, MapSequence.fromMap(checkedParams).get(filterGroup));
    }
  }

  private void conjunct(BaseField filterGroup, Set<FilterParam> filterParams) {
    // All checked values of one group go into a single conjunct call, so the group's values are
    // handed over together rather than one by one.
    List<IFilterField> filterFields = new ArrayList<IFilterField>(SetSequence.fromSet(filterParams).count());
    for (FilterParam it : filterParams) {
      filterFields.add(it.getFilterField());
    }
    checkedFilter.conjunct(filterGroup, filterFields);
  }

  public Entity getProject() {
    return project;
  }

  public Entity getUser() {
    return user;
  }
}
