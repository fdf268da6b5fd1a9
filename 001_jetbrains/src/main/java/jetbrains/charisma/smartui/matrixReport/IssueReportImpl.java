/*
 * Builds a two-dimensional issue distribution by counting the issues that match the report's query
 * for each pair of x-axis and y-axis field values. getData parses the query and tallies counts
 * into nested sorted maps. It then turns the distinct values into Column objects through
 * createColumns and sorts the y columns. Next it drops the y rows beyond a cell budget, fills the
 * count and query-string matrices, and sorts the x columns before wrapping everything in
 * MatrixReportData. run must register this instance before the static constructors or
 * persistent-class lookups can find it.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueReportImpl extends ReportImpl<MatrixReportData> {

  private static String __ENTITY_TYPE__ = "IssueReport";
  /**
   * Cell budget for the matrix: a y row at sorted position i is dropped when i times the number of
   * x columns exceeds this value.
   */
  private static final int MAX_SIZE = 10000;

  @Override
  public void run() {
    // Registers this instance under the entity type name so that constructor() and DnqUtils
    // lookups resolve it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    // >>> registration of one-to-one associations
    AggregationAssociationSemantics.setOneToOne(e, "xReportAxis", "asXReport", MatrixReportAxisImpl.constructor());
    // Each new report gets two fresh axis entities, linked back through asXReport and asYReport;
    // the fake variant below skips this.
    AggregationAssociationSemantics.setOneToOne(e, "yReportAxis", "asYReport", MatrixReportAxisImpl.constructor());
    return e;
  }

  protected Entity _constructor(boolean fake, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    return e;
  }

  @Override
  public MatrixReportData getData(final ReportCalculator calculator, final Entity report) {
    MatrixReportData result;
    final Context ctx = new Context();
    final long projectsSize = AssociationSemantics.getToManySize(report, "projects");
    // True when the report names exactly one project, or names none and the store holds exactly
    // one Project; the comparators receive this flag.
    final boolean singleProject = projectsSize == 1 || projectsSize == 0 && QueryOperations.getSize(QueryOperations.queryGetAll("Project")) == 1;

    final ParseResult res = ((Parser) ServiceLocator.getBean("parser")).parse(AssociationSemantics.getToMany(report, "projects"), (String) PrimitiveAssociationSemantics.get(report, "query", String.class, null), ctx);
    Iterable<Entity> issues = getIssues(res, ctx, report);
    int size = QueryOperations.getSize(issues);
    Entity user = AssociationSemantics.getToOne(report, "owner");
    final BaseField x = ((AbstractReportAxisImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "xReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(report, "xReportAxis"));
    BaseField y = ((AbstractReportAxisImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "yReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(report, "yReportAxis"));
    final DateGrouping xGrouping = DateGrouping.get(AssociationSemantics.getToOne(report, "xGrouping"));
    DateGrouping yGrouping = DateGrouping.get(AssociationSemantics.getToOne(report, "yGrouping"));
    Comparator<IFieldValue> xComparator = DistributionReportUtils.getComparator(x, xGrouping, singleProject);
    Comparator<IFieldValue> yComparator = DistributionReportUtils.getComparator(y, yGrouping, singleProject);
    TreeSet<IFieldValue> xFieldValueSet = new TreeSet<IFieldValue>(xComparator);
    TreeSet<IFieldValue> yFieldValueSet = new TreeSet<IFieldValue>(yComparator);
    // Outer keys are y values ordered by yComparator, and inner maps use xComparator, so values
    // that a comparator ranks equal merge into one key.
    Map<IFieldValue, Map<IFieldValue, Integer>> valueMap = new TreeMap<IFieldValue, Map<IFieldValue, Integer>>(yComparator);
    int counter = 0;
    int iterations = 0;
    for(Entity issue : Sequence.fromIterable(issues)) {
      // Both value lists are materialized because the x list is walked once per y value; an issue
      // with 2 x values and 3 y values adds 6 increments.
      Iterable<IFieldValue> xFieldValues = Sequence.fromIterable(x.getValues(issue, user, xGrouping)).toListSequence();
      Iterable<IFieldValue> yFieldValues = Sequence.fromIterable(y.getValues(issue, user, yGrouping)).toListSequence();
      for(IFieldValue yFieldValue : Sequence.fromIterable(yFieldValues)) {
        Map<IFieldValue, Integer> xMap = valueMap.get(yFieldValue);
        for(IFieldValue xFieldValue : Sequence.fromIterable(xFieldValues)) {
          // The inner map is created lazily, so a y value whose issues never carry an x value
          // stays out of valueMap and yFieldValueSet.
          if (xMap == null) {
            xMap = new TreeMap<IFieldValue, Integer>(xComparator);
            valueMap.put(yFieldValue, xMap);
            yFieldValueSet.add(yFieldValue);
          }
          if (!(xFieldValueSet.contains(xFieldValue))) {
            xFieldValueSet.add(xFieldValue);
          }
          Integer count = xMap.get(xFieldValue);
          xMap.put(xFieldValue, (count == null ?
            1 :
            count + 1
          ));
          ++counter;
        }
      }
      // Integer percentage; for example, with 50 issues the 10th issue sets 100*10/50 = 20. The
      // loop body never runs when size is 0.
      calculator.progress = 100 * ++iterations / size;
    }

    Column[] xColumns = ((IssueReportImpl)DnqUtils.getPersistentClassInstance(report, "IssueReport")).createColumns(xFieldValueSet, x, res, user, report);
    // Both column arrays follow their set's comparator order, so position k in yColumns matches
    // the k-th value of yFieldValueSet in the loop below.
    Column[] yColumns = ((IssueReportImpl)DnqUtils.getPersistentClassInstance(report, "IssueReport")).createColumns(yFieldValueSet, y, res, user, report);
    counter = 0;
    for(IFieldValue value : yFieldValueSet) {
      Map<IFieldValue, Integer> columnMap = valueMap.get(value);
      if (columnMap != null) {
        int columnSize = 0;
        final Column yColumn = yColumns[counter];
        for(IFieldValue fv : xFieldValueSet) {
          Integer count = columnMap.get(fv);
          if (count != null) {
            columnSize += count;
          }
        }
        // Row totals are set before the y sort so the sort can use them.
        yColumn.setSize(columnSize);
      }
      ++counter;
    }

    //--------- sort y axis -----------
    DistributionReportUtils.sort(yColumns, AssociationSemantics.getToOne(report, "ySortOrder"));
    int xSize = xColumns.length;
    int omitted = 0;
    for(int i = 0; i < yColumns.length; ++i) {
      final Column yColumn = yColumns[i];
      yColumn.index = i;
      // The condition grows with i, so the dropped rows are a tail; for example, with 100 x
      // columns, positions 0 to 100 stay and 101 onward go.
      if (i * xSize > MAX_SIZE) {
        final IFieldValue value = yColumn.field;
        yFieldValueSet.remove(value);
        valueMap.remove(value);
        ++omitted;
      }
    }
    int ySize = yColumns.length - omitted;
    if (omitted > 0) {
      // Because the dropped rows form a tail of the sorted array, keeping the first ySize entries
      // removes exactly those rows.
      yColumns = Arrays.copyOf(yColumns, ySize);
    }
    // Cells with no issues keep 0 in data and null in queryStrings; the first index follows
    // xFieldValueSet order, the second the sorted y order.
    int[][] data = new int[xSize][ySize];
    String[][] queryStrings = new String[xSize][ySize];
    counter = 0;
    for(Column yColumn : yColumns) {
      Map<IFieldValue, Integer> map = valueMap.get(yColumn.field);
      if (map != null) {
        int sum = 0;
        int xIndex = 0;
        for(IFieldValue xFieldValue : xFieldValueSet) {
          Integer count = map.get(xFieldValue);
          if (count != null) {
            final Column xColumn = xColumns[xIndex];
            queryStrings[xIndex][counter] = DistributionReportUtils.getQueryString(res, new FilterParam[]{yColumn.param, xColumn.param});
            data[xIndex][counter] = count;
            // x totals are accumulated only here, after the omitted rows were removed, so they
            // count kept rows only.
            xColumn.setSize(xColumn.getSize() + count);
            sum += count;
          }
          ++xIndex;
        }
        yColumn.setSize(sum);
      }
      ++counter;
    }

    //--------- sort x axis -----------
    DistributionReportUtils.sort(xColumns, AssociationSemantics.getToOne(report, "xSortOrder"));
    // The axis presentations are passed as the xFilter and yFilter strings.
    result = new MatrixReportData(xColumns, yColumns, data, queryStrings, x.getPresentation(), y.getPresentation(), omitted);
    return result;
  }

  /**
   * Builds one column per value, in set iteration order, each with a single-value FilterParam; its
   * position becomes the natural sort index.
   */
  private Column[] createColumns(Set<IFieldValue> values, BaseField field, ParseResult parsed, Entity user, Entity report) {
    Column[] result = new Column[values.size()];
    int counter = 0;
    for(IFieldValue fieldValue : values) {
      String avatarUrl = DistributionReportUtils.getAvatarUrl(fieldValue);
      final FilterParam param = new FilterParam(field, true, true, Sequence.singleton(fieldValue), parsed, user);
      final Column column = new Column(param, fieldValue, DistributionReportUtils.getQueryString(parsed, new FilterParam[]{param}), ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getDisplayNameWithoutMe(param, report), 0, counter, avatarUrl);
      result[counter] = column;
      column.setNaturalSortIndex(counter);
      ++counter;
    }
    return result;
  }

  @Override
  public ReportDataBean toDataJaxb(final MatrixReportData data, final Entity report) {
    return new MatrixReportDataBean(data, report);
  }

  @Override
  public ReportParameters getParameters(Entity report) {
    return new MatrixReportParameters(report);
  }

  @Override
  protected boolean requiresRecalculation(Entity report) {
    // Besides the base checks, a change to either sort order or either date grouping forces
    // recomputation.
    return super.requiresRecalculation(report) || EntityOperations.hasChanges(((TransientEntity) report), "xSortOrder") || EntityOperations.hasChanges(((TransientEntity) report), "ySortOrder") || EntityOperations.hasChanges(((TransientEntity) report), "xGrouping") || EntityOperations.hasChanges(((TransientEntity) report), "yGrouping");
  }

  @Override
  public String getType(Entity report) {
    return "issueDistribution";
  }

  @Override
  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity report) {
    List<Entity> result = ListSequence.fromList(new ArrayList<Entity>());
    // Adds each axis's custom field prototype when set, giving zero, one or two entries.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(report, "xReportAxis"), "customFieldPrototype"), null))) {
      ListSequence.fromList(result).addElement(AssociationSemantics.getToOne(AssociationSemantics.getToOne(report, "xReportAxis"), "customFieldPrototype"));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(report, "yReportAxis"), "customFieldPrototype"), null))) {
      ListSequence.fromList(result).addElement(AssociationSemantics.getToOne(AssociationSemantics.getToOne(report, "yReportAxis"), "customFieldPrototype"));
    }
    return result;
  }

  public static Entity constructor() {
    // Resolves the instance registered by run; if run has not executed, no instance is found.
    return ((IssueReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
  public static Entity constructor(boolean fake) {
    return ((IssueReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fake, __ENTITY_TYPE__);
  }
}
