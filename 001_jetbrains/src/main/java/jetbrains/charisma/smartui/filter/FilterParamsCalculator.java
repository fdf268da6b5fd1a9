/*
 * Computes the sidebar's filter groups for a FilterData. The constructor captures the parse result
 * and the secured, unsorted issues, then runs calculate on the calling thread. For each filter
 * field the user can access, calculate builds lazily loading FilterParams, registers their found
 * values by id, and advances the progress count. When the project field yields exactly one found
 * value, that project is passed as the folder to every field processed after it. Progress,
 * readiness and a stored exception live in atomics that isReady and getProgress read.
 */
package jetbrains.charisma.smartui.filter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FilterParamsCalculator {
  private static final int TOTAL_FILTERS = 16;

  private FilterData filterData;
  private ParseResult parsedFilter;
  private Iterable<Entity> unsortedIssues;

  Map<BaseField, FilterParams> filters;
  private AtomicBoolean ready = new AtomicBoolean();
  private AtomicInteger progress = new AtomicInteger();
  private AtomicReference<Exception> exception = new AtomicReference<Exception>();

  public FilterParamsCalculator(FilterData filterData) {
    this.filterData = filterData;
    this.parsedFilter = filterData.getFilter();
    // Filtered with group filtering but left unsorted.
    this.unsortedIssues = filterData.getIssues(true, false);

    // filterParams is set by its field initializer before this constructor body runs, even though
    // it is declared further down, so updateFilterParams can use it here.
    this.calculate();
  }

  public boolean isReady() {
    // A stored exception is rethrown to the caller, wrapped in a RuntimeException when it is
    // checked.
    Exception e = exception.get();
    if (e != null) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
    return ready.get();
  }

  public int getProgress() {
    // Completed fields scaled against 16; with 8 fields done this reads 50.
    return progress.get() * 100 / TOTAL_FILTERS;
  }

  public Map<String, FilterParam> getParams() {
    return filterParams;
  }

  private void incProgress() {
    progress.incrementAndGet();
  }

  private void calculate() {
    Iterable<Entity> issues = getIssuesUnsorted();
    final Entity user = filterData.getUser();
    // Insertion order is kept, so groups iterate in the order the accessible fields were returned.
    filters = MapSequence.fromMap(new LinkedHashMap<BaseField, FilterParams>(16, 0.75F, false));

    // set once the project filter has exactly one found value
    Entity[] singleProject = new Entity[1];

    for (BaseField field : Sequence.fromIterable(BaseField.getAccessibleFilterFields(user))) {
      // Fields handled before the project field receive null here; later ones receive the single
      // project once it is found.
      FilterParams params = add(field, issues, singleProject[0], user);
      if (PredefinedField.PROJECT.equals(field)) {
        Set<FilterParam> projectParams = params.getFoundParams();
        if (SetSequence.fromSet(projectParams).count() == 1) {
          singleProject[0] = DnqUtils.cast(SetSequence.fromSet(projectParams).first().getFilterField().getFieldValue(), "Project");
        }
      }
      filters.put(field, params);
    }

    ready.set(true);
  }

  private FilterParams add(final BaseField field, Iterable<Entity> issues, Entity folder, Entity user) {
    FilterParams filterParams = LazyLoadFilterParams.createFilterParams(issues, folder, field, user, parsedFilter, true);
    filterParams.setFilterParamsCalculation(this);
    updateFilterParams(filterParams);
    incProgress();
    return filterParams;
  }

  public void updateFilterParams(FilterParams params) {
    // Found params are keyed by their generated id; a param whose id is already present replaces
    // the earlier entry.
    for (FilterParam fp : SetSequence.fromSet(params.getFoundParams())) {
      this.filterParams.put(fp.getId(), fp);
    }
  }

  public Iterable<Entity> getIssuesUnsorted() {
    return unsortedIssues;
  }

  private Map<String, FilterParam> filterParams = new HashMap<String, FilterParam>();

  public static final int EXPAND_INC = 42;
}
