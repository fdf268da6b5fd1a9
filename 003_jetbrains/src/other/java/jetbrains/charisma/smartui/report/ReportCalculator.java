/*
 * Computes a two-axis issue count grid for a saved report on a background job. The constructor
 * reads the owner, project and query from the report entity and parses the query. It filters the
 * resulting issues through the owner's permissions and then calls start, which hands calculate to
 * a Job on ReportJobProcessor. calculate builds parameter sets for the x and y axis properties and
 * stops with TOO_BIG when the grid would exceed MAX_SIZE cells. Otherwise it fills per-cell and
 * per-value counts and sorts the axis entries by the report's sort orders. Callers poll getState,
 * which rethrows a stored job failure, and read the grid through the getters once it is READY.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.core.execution.Job;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Arrays;
import java.util.Set;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.filter.AffectVersionCategoryFilter;
import jetbrains.charisma.smartui.filter.AssigneeCategoryFilter;
import jetbrains.charisma.smartui.filter.CreatedCategoryFilter;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterParams;
import jetbrains.charisma.smartui.filter.FixBuildCategoryFilter;
import jetbrains.charisma.smartui.filter.FixVersionCategoryFilter;
import jetbrains.charisma.smartui.filter.PriorityCategoryFilter;
import jetbrains.charisma.smartui.filter.ProjectCategoryFilter;
import jetbrains.charisma.smartui.filter.ReporterCategoryFilter;
import jetbrains.charisma.smartui.filter.ResolvedCategoryFilter;
import jetbrains.charisma.smartui.filter.StateCategoryFilter;
import jetbrains.charisma.smartui.filter.SubsystemCategoryFilter;
import jetbrains.charisma.smartui.filter.TagCategoryFilter;
import jetbrains.charisma.smartui.filter.TypeCategoryFilter;
import jetbrains.charisma.smartui.filter.UpdatedCategoryFilter;
import jetbrains.charisma.smartui.filter.UpdaterCategoryFilter;
import jetbrains.charisma.smartui.filter.VoterCategoryFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueReportSortOrderImpl;
import jetbrains.charisma.smartui.persistent.PropertyImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportCalculator {

  /**
   * Passed as the final count argument to every createFilterParams call.
   */
  private static int MAX_SHOW = Integer.MAX_VALUE;
  /**
   * Upper bound on grid cells, x values times y values; for example 101 × 100 = 10100 exceeds it
   * and makes the report TOO_BIG.
   */
  private static int MAX_SIZE = 10000;
  protected static Log log = LogFactory.getLog(ReportCalculator.class);

  private FilterParams xParams;
  private FilterParams yParams;
  private FilterParam[] xParamsArray;
  private FilterParam[] yParamsArray;
  private long maxCount;
  private long minCount;
  /**
   * Indexed by the positions values had when their found sets were iterated, the same positions
   * used in xParamsArray and yParamsArray, not by sorted order.
   */
  private long[][] counts;
  /**
   * Sorted by the report's x sort order; each entry keeps its original position, so callers can
   * map it back into counts and xParamsArray.
   */
  private ParamCountIndex[] xCounts;
  /**
   * Per-x-value issue totals, kept at the original positions so getCounts can read them after
   * xCounts is sorted.
   */
  private int[] xCountsUnsorted;
  private ParamCountIndex[] yCounts;
  private int[] yCountsUnsorted;
  private Entity report;
  private FilterData filterData;
  private ReportCalculatorState state = ReportCalculatorState.CALCULATING;
  /**
   * Written by the job when calculate fails and rethrown from getState; state is not changed in
   * that case.
   */
  private Exception exception;
  private FilterParams projects;
  private Context context;
  private Entity owner;
  private ParseResult parseResult;
  private Iterable<Entity> unsortedIssues;
  private Entity projectFilter;

  /**
   * start() must stay last, because the job reads report, owner, filterData, parseResult and
   * unsortedIssues, all assigned above it.
   */
  public ReportCalculator(Entity report) {
    this.report = report;
    this.owner = AssociationSemantics.getToOne(this.report, "owner");
    this.context = new Context();
    projectFilter = AssociationSemantics.getToOne(this.report, "project");
    filterData = new FilterData(projectFilter,
                                (String) PrimitiveAssociationSemantics.get(this.report, "query", String.class, null),
                                owner, Integer.MAX_VALUE
    );
    parseResult = filterData.getFilter();
    context.setProject(projectFilter);
    // Issues come from the parsed query in a context bound to the report's project and are
    // filtered for the report owner, not for whoever views the report.
    unsortedIssues = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(parseResult.getIssues(context, owner), owner);
    start();
  }

  /**
   * Reads the exception field into a local once; checked exceptions are wrapped in
   * RuntimeException, so any stored failure reaches the caller as an unchecked throw instead of a
   * state.
   */
  public ReportCalculatorState getState() {
    Exception e = exception;
    if (e != null) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    }
    return state;
  }

  /**
   * Indexes use original axis positions. Both -1 returns the filter's current checked query; both
   * non-negative checks the x and y values and returns the second setChecked result; otherwise
   * only the axis with the non-negative index is checked, e.g. (2, -1) checks getXParam(2).
   */
  public String getCheckedQuery(int xParamIndex, int yParamIndex) {
    final String result;
    if (xParamIndex == -1 && yParamIndex == -1) {
      result = filterData.getCheckedFilter().build();
    } else {
      boolean xValid = xParamIndex >= 0;
      if (xValid && yParamIndex >= 0) {
        filterData.setChecked(getXParam(xParamIndex), true);
        result = filterData.setChecked(getYParam(yParamIndex), true);
      } else {
        FilterParam param = xValid ? getXParam(xParamIndex) : getYParam(yParamIndex);
        result = filterData.setChecked(param, true);
      }
      // Clears the checks after the query string is built, so marks from one call do not leak into
      // the next.
      filterData.reset();
    }
    return result;
  }

  public Entity getProjectFilter() {
    return projectFilter;
  }

  /**
   * -1 selects an axis total: getCounts(-1, 3) is the number of issues matching the y value at
   * position 3, and getCounts(4, -1) is the number matching x value 4.
   */
  public long getCounts(int x, int y) {
    if (x == -1) {
      return yCountsUnsorted[y];
    }
    if (y == -1) {
      return xCountsUnsorted[x];
    }
    return counts[x][y];
  }

  public boolean xParamsNotEmpty() {
    // Returns false while calculating, when an axis is missing or unsupported, or when the report
    // is TOO_BIG, since the arrays are allocated only after the size check.
    return xCounts != null && xParams != null && SetSequence.fromSet(xParams.getFoundParams()).isNotEmpty();
  }

  public boolean yParamsNotEmpty() {
    return yCounts != null && yParams != null && SetSequence.fromSet(yParams.getFoundParams()).isNotEmpty();
  }

  public Iterable<ParamCountIndex> getXParams() {
    return Sequence.fromArray(xCounts);
  }

  public Iterable<ParamCountIndex> getYParams() {
    return Sequence.fromArray(yCounts);
  }

  /**
   * Only valid after a READY calculation with both axes present; before that xCounts is null.
   */
  public int getXParamsSize() {
    return xCounts.length;
  }

  public int getYParamsSize() {
    return yCounts.length;
  }

  /**
   * Index is the original iteration position, the one stored in each ParamCountIndex, not the
   * position after sorting.
   */
  public FilterParam getXParam(final int index) {
    return xParamsArray[index];
  }

  public FilterParam getYParam(final int index) {
    return yParamsArray[index];
  }

  /**
   * The Job runs calculate inside a transient session and stores any failure so getState can
   * report it.
   */
  private void start() {
    new Job(ReportJobProcessor.getInstance()) {
      // The flag is true only when the thread has no session yet, so commit and abort run only for
      // a session this job began and leave an outer session to its owner.
      protected void execute() throws Throwable {boolean $nt$9910_0 = DnqUtils.getCurrentTransientSession() == null;
TransientStoreSession ts19910_0 = DnqUtils.beginTransientSession("execute_0");
try {
try {
        calculate();
      } catch (Exception e) {
        // Recorded before rethrowing so a caller polling getState sees the failure even though
        // state stays CALCULATING.
        exception = e;
        throw e;
      }
 
}catch(Throwable _ex_) {if ($nt$9910_0)TransientStoreUtil.abort(_ex_,ts19910_0);if (_ex_ instanceof RuntimeException)throw (RuntimeException) _ex_;  throw new RuntimeException(_ex_);}
finally {if ($nt$9910_0)TransientStoreUtil.commit(ts19910_0);}
}
    };
  }

  public Iterable<Entity> getIssuesUnsorted() {
    return unsortedIssues;
  }

  /**
   * Maps the property's category to the matching category filter over the permitted issues.
   * singleProject goes only to the affected-version and fix-version filters, TYPE passes an extra
   * false, and TAG uses the explicit-sort variant. Any other category returns null, which makes
   * calculate skip the grid.
   */
  private FilterParams createParams(Entity property, Entity singleProject, Entity user) {
    Iterable<Entity> issues = getIssuesUnsorted();
    BaseField category = PropertyImpl.toCategory(property);
    Entity project = filterData.getProject();
    if (PredefinedField.AFFECTS.equals(category)) {
      return AffectVersionCategoryFilter.createFilterParams(singleProject, issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.BY.equals(category)) {
      return ReporterCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.FOR.equals(category)) {
      return AssigneeCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.CREATED.equals(category)) {
      return CreatedCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.FIXEDIN.equals(category)) {
      return FixVersionCategoryFilter.createFilterParams(singleProject, issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.FIXEDIN_BUILD.equals(category)) {
      return FixBuildCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.PRIORITY.equals(category)) {
      return PriorityCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.PROJECT.equals(category)) {
      return ProjectCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.RESOLVED.equals(category)) {
      return ResolvedCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.STATE.equals(category)) {
      return StateCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.SUBSYSTEM.equals(category)) {
      return SubsystemCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.TYPE.equals(category)) {
      return TypeCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW, false);
    } else if (PredefinedField.TAG.equals(category)) {
      return TagCategoryFilter.createFilterParamsExplicitSort(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.UPDATED.equals(category)) {
      return UpdatedCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.UPDATED_BY.equals(category)) {
      return UpdaterCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    } else if (PredefinedField.VOTED_BY.equals(category)) {
      return VoterCategoryFilter.createFilterParams(issues, project, user, parseResult, MAX_SHOW);
    }
    return null;
  }

  private void calculate() {
    state = ReportCalculatorState.CALCULATING;
    // Project values are computed first; when exactly one project occurs among the issues, its
    // filter value is cast to Project and given to version axes, otherwise they get null.
    projects = ProjectCategoryFilter.createFilterParams(unsortedIssues, filterData.getProject(), owner, parseResult, MAX_SHOW);
    Entity singleProject = null;
    if (SetSequence.fromSet(projects.getFoundParams()).count() == 1) {
      singleProject = DnqUtils.cast(((FilterParam) SetSequence.fromSet(projects.getFoundParams()).first()).getFilterField().getFilterValue(), "Project");
    }
    xParams = loadParams(AssociationSemantics.getToOne(report, "xAxis"), singleProject, owner);
    yParams = loadParams(AssociationSemantics.getToOne(report, "yAxis"), singleProject, owner);
    // If either axis is absent or its category is unsupported, calculate skips straight to READY
    // with the arrays left null.
    if (xParams != null && yParams != null) {
      Set<FilterParam> xFound = xParams.getFoundParams();
      Set<FilterParam> yFound = yParams.getFoundParams();
      maxCount = 0;
      // minCount starts at Long.MAX_VALUE so the first cell lowers it; it stays there when an axis
      // has no values.
      minCount = Long.MAX_VALUE;

      int xSize, ySize;
      xSize = SetSequence.fromSet(xFound).count();
      ySize = SetSequence.fromSet(yFound).count();
      // The total is recorded before the size check, so getTotal reports the cell count even for a
      // TOO_BIG report.
      setTotal(xSize * ySize);

      // Returning before allocation leaves xCounts and yCounts null, which keeps the NotEmpty
      // checks false.
      if (getTotal() > MAX_SIZE) {
        if (log.isInfoEnabled()) {
          log.info("Too big report requested by " + ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).getVisibleNameWithLogin(owner));
        }
        state = ReportCalculatorState.TOO_BIG;
        return;
      }

      counts = new long[xSize][ySize];
      xCounts = new ParamCountIndex[xSize];
      xCountsUnsorted = new int[xSize];
      yCounts = new ParamCountIndex[ySize];
      yCountsUnsorted = new int[ySize];
      xParamsArray = new FilterParam[xSize];
      yParamsArray = new FilterParam[ySize];

      int xCounter = 0;
      // The iteration order of each found set fixes the positions; yFound is walked again at the
      // inner loop and in the separate y pass without being changed, so yCounter lines up across
      // counts, yCounts and yParamsArray.
      for (FilterParam xParam : SetSequence.fromSet(xFound)) {
        xParamsArray[xCounter] = xParam;
        int yCounter = 0;
        // Intersected once per x value and then reused per cell, so a cell counts issues matching
        // both values; e.g. 12 Critical issues intersected with the Open filter gives the Open
        // count among those 12.
        Iterable<Entity> xIssues = QueryOperations.intersect(unsortedIssues, xParam.getIssuesFilter());

        int c = SizeUtil.getSize(xIssues);
        xCounts[xCounter] = new ParamCountIndex(xParam, c, xCounter);
        xCountsUnsorted[xCounter] = c;
        for (FilterParam yParam : SetSequence.fromSet(yFound)) {
          Iterable<Entity> gridItem = QueryOperations.intersect(xIssues, yParam.getIssuesFilter());
          int size = SizeUtil.getSize(gridItem);
          counts[xCounter][yCounter] = size;
          // Min and max cover cells only, not the axis totals.
          if (size > maxCount) {
            maxCount = size;
          }
          if (size < minCount) {
            minCount = size;
          }
          yCounter++;
        }
        xCounter++;
      }

      int yCounter = 0;
      // Y totals are intersected directly with all permitted issues rather than summed from cells,
      // so an issue matching several x values is counted once here.
      for (FilterParam yParam : SetSequence.fromSet(yFound)) {
        yParamsArray[yCounter] = yParam;
        Iterable<Entity> yIssues = QueryOperations.intersect(unsortedIssues, yParam.getIssuesFilter());
        int c = SizeUtil.getSize(yIssues);
        yCounts[yCounter] = new ParamCountIndex(yParam, c, yCounter);
        yCountsUnsorted[yCounter] = c;
        yCounter++;
      }

      // The comparator comes from the report's xSortOrder entity; sorting reorders only xCounts
      // and leaves counts, xCountsUnsorted and xParamsArray at original positions.
      Arrays.sort(xCounts, ((IssueReportSortOrderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xSortOrder"), "IssueReportSortOrder")).getComparator(AssociationSemantics.getToOne(report, "xSortOrder")));
      Arrays.sort(yCounts, ((IssueReportSortOrderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "ySortOrder"), "IssueReportSortOrder")).getComparator(AssociationSemantics.getToOne(report, "ySortOrder")));

    }
    // READY is also reached when an axis was missing, so READY alone does not mean the arrays
    // exist.
    state = ReportCalculatorState.READY;
  }

  private FilterParams loadParams(Entity axis, Entity singleProject, Entity user) {
    FilterParams result;
    // A missing axis yields null, as does an axis whose category createParams does not handle.
    if (EntityOperations.equals(axis, null)) {
      result = null;
    } else {
      result = createParams(axis, singleProject, user);
      if (result != null) {
        // Issue filters are created here, during the job, for every found value before the grid
        // loops intersect with them.
        SetSequence.fromSet(result.getFoundParams()).visitAll(new IVisitor<FilterParam>() {
          public void visit(FilterParam it) {
            //force issue filter creation
            it.getIssuesFilter();
          }
        });
      }
    }
    return result;
  }

  /**
   * Cell count, x values times y values, set during calculate; it stays 0 until calculate reaches
   * that step.
   */
  private long myTotal;

  public long getTotal() {
    return myTotal;
  }

  private void setTotal(long value) {
    myTotal = value;
  }

}
