/*
 * Builds the filter options offered for one set of issues, all at construction time. The
 * constructor loads the issues once from FilterData, then calculate asks each category filter
 * class to build a FilterParams from the same issues, project, user and parsed filter, capped by
 * MAX_SHOW. Each result is linked back to this calculator, kept in its own field, and its found
 * params are merged into one map keyed by id that getParams returns. Because the map is keyed by
 * id, a param from a later category replaces an earlier one that has the same id.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class FilterParamsCalculator {
  /**
   * Limit passed to every createFilterParams call in calculate.
   */
  private static int MAX_SHOW = 10;
  public static int EXPAND_INC = 42;
  private static int TOTAL_FILTERS = 16;
  FilterParams projects;
  FilterParams types;
  FilterParams assignees;
  FilterParams reporters;
  FilterParams voters;
  FilterParams states;
  FilterParams priorities;
  FilterParams subsystems;
  FilterParams updatedDates;
  FilterParams createdDates;
  FilterParams resolvedDates;
  FilterParams updatedUsers;
  FilterParams affectesVersions;
  FilterParams fixedinVersions;
  FilterParams fixedinBuilds;
  FilterParams tags;
  private FilterData filterData;
  private ParseResult parsedFilter;
  /**
   * Merged lookup of every found param by id. updateFilterParams fills it, and getParams hands out
   * this same map rather than a copy.
   */
  private Map<String, FilterParam> filterParams = new HashMap<String, FilterParam>();
  private Iterable<Entity> unsortedIssues;

  public FilterParamsCalculator(FilterData filterData) {
    this.filterData = filterData;
    this.parsedFilter = filterData.getFilter();
    // Issues must be loaded before calculate runs, because calculate reads them through
    // getIssuesUnsorted; called any earlier, every category filter would receive null.
    unsortedIssues = filterData.getIssues(true, true, false);
    this.calculate();
  }

  public Map<String, FilterParam> getParams() {
    return filterParams;
  }

  /**
   * Public, so it can be run again; a rerun replaces the per-category fields and overwrites map
   * entries with matching ids, but keeps entries whose ids are no longer found.
   */
  public void calculate() {
    final Iterable<Entity> issues = getIssuesUnsorted();
    final Entity user = filterData.getUser();
    final Entity project = filterData.getProject();

    FilterParams projectFilters = ProjectCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW);
    projects = add(projectFilters);
    // Same entity as project, passed as the extra leading argument that the affected-version and
    // fix-version filters take.
    final Entity singleProject = project;
    updatedDates = add(UpdatedCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    createdDates = add(CreatedCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    resolvedDates = add(ResolvedCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    updatedUsers = add(UpdaterCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    subsystems = add(SubsystemCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    types = add(TypeCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW, true));
    assignees = add(AssigneeCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    reporters = add(ReporterCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    voters = add(VoterCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    states = add(StateCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    priorities = add(PriorityCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    affectesVersions = add(AffectVersionCategoryFilter.createFilterParams(singleProject, issues, project, user, parsedFilter, MAX_SHOW));
    fixedinVersions = add(FixVersionCategoryFilter.createFilterParams(singleProject, issues, project, user, parsedFilter, MAX_SHOW));
    fixedinBuilds = add(FixBuildCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
    tags = add(TagCategoryFilter.createFilterParams(issues, project, user, parsedFilter, MAX_SHOW));
  }

  /**
   * Links the FilterParams to this calculator before merging its found params, then returns it so
   * calculate can store it in the matching field.
   */
  private FilterParams add(FilterParams filterParams) {
    filterParams.setFilterParamsCalculation(this);
    updateFilterParams(filterParams);
    return filterParams;
  }

  /**
   * Later puts overwrite earlier ones. If two categories each yield a param with id "x", the one
   * merged last is what getParams returns for "x".
   */
  public void updateFilterParams(FilterParams filterParams) {
    for (FilterParam filterParam : SetSequence.fromSet(filterParams.getFoundParams())) {
      MapSequence.fromMap(this.filterParams).put(filterParam.getId(), filterParam);
    }
  }

  public Iterable<Entity> getIssuesUnsorted() {
    return unsortedIssues;
  }
}
