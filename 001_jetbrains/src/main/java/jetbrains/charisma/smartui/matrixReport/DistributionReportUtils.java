/*
 * Helpers for distribution (matrix) reports: resolving the field behind a report axis, collecting
 * the filter parameters or used values of that field over a set of issues, building the query
 * string for a cell, sorting columns and choosing how axis values are ordered. loadParams goes
 * from axis entity to BaseField to FilterParams and then calls getIssuesFilter on every found
 * parameter before returning. getQueryString merges the chosen parameters into the parsed query's
 * AST and renders it back to text. Date-grouped axes order values by range start; other axes use
 * bundle order within one project or fall back to display name.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterParams;
import jetbrains.charisma.smartui.filter.LazyLoadFilterParams;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.keyword.DateRangeFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ConjunctUtil;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RenderingUtil;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class DistributionReportUtils {
  /**
   * Orders date ranges by start time ascending (starts 1000 and 2000 give -1) and puts date ranges
   * before empty values; every other pair compares as equal.
   */
  private static final Comparator<IFieldValue> DATE_RANGE_VALUE_COMPARATOR = new Comparator<IFieldValue>() {
    public int compare(IFieldValue f, IFieldValue c) {
      if (f == c) {
        return 0;
      }
      boolean isDate = f instanceof DateRangeFieldValue;
      boolean isDateC = c instanceof DateRangeFieldValue;
      if (isDate && isDateC) {
        long self = ((DateRangeFieldValue) f).getStart();
        long other = ((DateRangeFieldValue) c).getStart();
        return Long.valueOf(self).compareTo(other);
      } else if (isDate && c instanceof EmptyCustomFieldValue) {
        return -1;
      } else if (isDateC && f instanceof EmptyCustomFieldValue) {
        return 1;
      } else {
        return 0;
      }
    }
  };

  public DistributionReportUtils() {
  }

  /**
   * Returns null when the axis is null, when the axis has no field, or when createParams finds no
   * parameters.
   */
  public static FilterParams loadParams(final ParseResult parseResult, final Iterable<Entity> issues, Entity axis, Entity user, Entity folder) {
    FilterParams result = null;
    if (!EntityOperations.equals(axis, null)) {
      BaseField field = ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "AbstractReportAxis")).getField(axis);
      if (field != null) {
        result = createParams(parseResult, issues, field, user, folder);
        if (result != null) {
          // load params
          SetSequence.fromSet(result.getFoundParams()).visitAll(new IVisitor<FilterParam>() {
            public void visit(FilterParam it) {
              // The returned filter is discarded; the loop exists only to invoke getIssuesFilter
              // on each found parameter before the result leaves this method.
              it.getIssuesFilter();
            }
          });
        }
      }
    }
    return result;
  }

  /**
   * Like loadParams but returns the field's used values over the issues instead of FilterParams,
   * or null when the axis or its field is missing.
   */
  public static Iterable<IFieldValue> loadParams2(final Iterable<Entity> issues, Entity axis, Entity user) {
    Iterable<IFieldValue> result = null;
    if (!EntityOperations.equals(axis, null)) {
      BaseField field = ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "AbstractReportAxis")).getField(axis);
      if (field != null) {
        result = field.getUsedValues(issues, null, user);
      }
    }
    return result;
  }

  public static BaseField accessibleFieldFromString(final Iterable<BaseField> accessibleFilterFields, final String val) {
    return Sequence.fromIterable(accessibleFilterFields).findFirst(new IWhereFilter<BaseField>() {
      public boolean accept(BaseField it) {
        // A null presentation matches only a null val, because equalsNullSafe then falls back to
        // reference equality.
        return equalsNullSafe(it.getPresentation(), val);
      }
    });
  }

  public static FilterParams createParams(final ParseResult parseResult, final Iterable<Entity> issues, @NotNull BaseField field, Entity user, Entity folder) {
    FilterParams result = LazyLoadFilterParams.createFilterParams(issues, null, field, user, parseResult, true);
    // An empty set of found parameters becomes null, so callers treat an axis with no values like
    // a missing axis.
    if (SetSequence.fromSet(result.getFoundParams()).isEmpty()) {
      return null;
    }
    return result;
  }

  public static Iterable<IFieldValue> createParams2(final ParseResult parseResult, final Iterable<Entity> issues, @NotNull BaseField field, Entity user, Entity folder) {
    return field.getUsedValues(issues, null, user);
  }


  public static String getQueryString(ParseResult parseResult, FilterParam[] params) {
    // With access order off, the LinkedHashMap keeps filter groups in the order of params, with
    // one single-value set per group; a later parameter for the same group replaces the earlier
    // one.
    Map<BaseField, Set<IFieldValue>> values = MapSequence.fromMap(new LinkedHashMap<BaseField, Set<IFieldValue>>(16, (float) 0.75, false));
    for (FilterParam p : params) {
      MapSequence.fromMap(values).put(p.getFilterGroup(), SetSequence.fromSetAndArray(new HashSet<IFieldValue>(), p.getFilterField()));
    }
    // Parameters State=Open and Assignee=john give the map {State: {Open}, Assignee: {john}},
    // which is conjugated with the AST and printed back as a query string.
    return RenderingUtil.print(ConjunctUtil.conjugate(parseResult.getAST(), values));
  }

  public static void sort(Column[] toBeSorted, Entity sortOrder) {
    if (toBeSorted == null) {
      return;
    }
    // The multiplier is +1 only for the two ascending orders and -1 for anything else, including
    // descending orders and a null sortOrder.
    final int namelyOrder = (!EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_ASC.get()) && !EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.DISPLAY_NAME_ASC.get())) ? -1 : 1;
    final boolean byCount = EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_ASC.get()) || EntityOperations.equals(sortOrder, IssueReportSortOrderImpl.COUNT_INDEX_DESC.get());
    Arrays.sort(toBeSorted, new Comparator<Column>() {
      public int compare(Column c0, Column c1) {
        // With COUNT_INDEX_DESC, sizes 3 and 7 give -1 * (3 - 7) = 4, so the column of 7 comes
        // first.
        return namelyOrder * (byCount ? c0.getSize() - c1.getSize() : c0.getNaturalSortIndex() - c1.getNaturalSortIndex());
      }
    });
  }

  public static Comparator<IFieldValue> getComparator(final BaseField filterGroup, DateGrouping grouping, final boolean singleProject) {
    // Every grouping other than DEFAULT shares the date range comparator, which ignores
    // filterGroup and singleProject.
    if (grouping != DateGrouping.DEFAULT) {
      return DATE_RANGE_VALUE_COMPARATOR;
    }
    return new Comparator<IFieldValue>() {
      public int compare(IFieldValue f, IFieldValue c) {
        // Bundle order applies only within a single project and only when both values belong to
        // the same bundle; all other pairs fall through to display names.
        if (singleProject && (f instanceof BundleCustomFieldValue && c instanceof BundleCustomFieldValue)) {
          Entity fField = DnqUtils.cast(f.getFieldValue(), "Field");
          Entity cField = DnqUtils.cast(c.getFieldValue(), "Field");
          Entity bundle = AssociationSemantics.getToOne(fField, "bundle");
          if (EntityOperations.equals(bundle, AssociationSemantics.getToOne(cField, "bundle"))) {
            return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getComparator(bundle).compare(fField, cField);
          }
        }
        String self = getDisplayName(f);
        String other = getDisplayName(c);
        // Display names sort ascending, with null names after all others.
        if (other == null) {
          return (self == null ? 0 : -1);
        }
        if (self == null) {
          return 1;
        }
        return -other.compareTo(self);
      }

      public String getDisplayName(IFieldValue f) {
        BaseFieldValue b = asInstance(f, BaseFieldValue.class);
        // BaseFieldValue instances name themselves relative to filterGroup; other values use
        // getName.
        return (b != null ? b.getDisplayName(filterGroup) : f.getName());
      }
    };
  }

  /**
   * Returns null for values that are not User entities and for any Throwable thrown along the way.
   */
  public static String getAvatarUrl(IFieldValue fieldValue) {
    try {
      Object fieldObject = fieldValue.getFieldValue();
      if (!DnqUtils._instanceOf(fieldObject, "User")) {
        return null;
      }
      Entity user = DnqUtils.cast(fieldObject, "User");
      String result = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getAvatarUrl(24, user);
      // An empty or null 24-pixel avatar URL is replaced by the user's default 24-pixel avatar
      // URL.
      return (result != null && result.length() > 0 ? result : ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getDefaultAvatarUrl(24, user));
    } catch (Throwable t) {
      return null;
    }
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  @SuppressWarnings({"unchecked", "SameParameterValue"})
  private static <T> T asInstance(final Object instance, final Class<T> check) {
    // Yields null for a null instance or for one that is not of the checked class, so callers need
    // only a null check.
    return check.isInstance(instance) ? ((T) instance) : null;
  }
}
