/*
 * Implements the "FlatDistributionReport" entity type. run registers the instance under that type
 * name, and the static constructor looks it up to create an entity that always gets a default x
 * axis. getData parses the report query over its projects, splits the matching issues into one
 * Column per parameter found on the x axis, counts the issues in each, reports progress, and sorts
 * the columns by the report's sort order. toDataJaxb and getParameters wrap the results and
 * settings in their JAXB beans, and a sort-order change marks the report for recalculation.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterParams;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.DistributionReportUtils;
import jetbrains.charisma.smartui.matrixReport.MatrixReportAxisImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FlatDistributionReportImpl extends ReportImpl<FlatDistributionData> {
  private static String __ENTITY_TYPE__ = "FlatDistributionReport";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity __result__ = super._constructor(entityType);
    ((FlatDistributionReportImpl)DnqUtils.getPersistentClassInstance(__result__, "FlatDistributionReport")).createDefaultAxis(__result__);
    return __result__;
  }

  public FlatDistributionData getData(ReportCalculator calculator, Entity flatDistributionReport) {
    Context context = new Context();

    // Parses the stored query against the report's projects. The same Context is then passed on to
    // getIssues.
    ParseResult parseResult = ((Parser)ServiceLocator.getBean("parser")).parse(AssociationSemantics.getToMany(flatDistributionReport, "projects"), (String)PrimitiveAssociationSemantics.get(flatDistributionReport, "query", String.class, null), context);
    Iterable<Entity> issues = getIssues(parseResult, context, flatDistributionReport);

    QueryOperations.getSize(issues);

    // Start filter building -----------------------------------------------------------------
    Entity owner = AssociationSemantics.getToOne(flatDistributionReport, "owner");

    // Loads the axis parameters for the matching issues, passing the first linked project as the
    // single project argument. A null result means there are no axis values and leads to empty
    // data.
    FilterParams xParams = DistributionReportUtils.loadParams(parseResult, issues, AssociationSemantics.getToOne(flatDistributionReport, "xReportAxis"), owner, QueryOperations.getFirst(AssociationSemantics.getToMany(flatDistributionReport, "projects")));
    int xCounter = 0;
    String xFilter = null;

    // ----------------------------------- Flat Distribution
    if (xParams != null) {
      Set<FilterParam> xFound = xParams.getFoundParams();
      int xSize = SetSequence.fromSet(xFound).count();
      // The array is sized to the number of found parameters. Each loop step fills the next slot,
      // so xCounter ends equal to xSize.
      Column[] xCols = new Column[xSize];
      String avatarUrl;

      for (FilterParam xParam : SetSequence.fromSet(xFound)) {
        avatarUrl = DistributionReportUtils.getAvatarUrl(xParam.getFilterField());
        Iterable<Entity> xIssues = QueryOperations.intersect(issues, xParam.getIssuesFilter());
        // A column's count is the rough size of the issues that match both the query and this
        // parameter's filter. Its query string combines the parsed query with this one parameter,
        // and xCounter is stored as the column's index.
        xCols[xCounter] = new Column(xParam, null, DistributionReportUtils.getQueryString(parseResult, new FilterParam[]{xParam}), ((ReportImpl)DnqUtils.getPersistentClassInstance(flatDistributionReport, "Report")).getDisplayNameWithoutMe(xParam, flatDistributionReport), QueryOperations.roughSize(xIssues), xCounter, avatarUrl);
        // xFilter keeps the group presentation of the first parameter that gives a non-empty one.
        // A null or empty value is overwritten by the next parameter's.
        if (xFilter == null || xFilter.length() == 0) {
          xFilter = xParam.getFilterGroup().getPresentation();
        }
        xCounter++;
        // Multiplying before dividing keeps integer progress meaningful: with three parameters it
        // reads 33, 66 and then 100. When xSize is zero the loop never runs, so there is no
        // division by zero.
        calculator.progress = 100 * xCounter / xSize;
      }
      // Sorting happens after the indices are assigned, so each column's stored index reflects
      // discovery order, not display order.
      DistributionReportUtils.sort(xCols, AssociationSemantics.getToOne(flatDistributionReport, "xSortOrder"));
      return new FlatDistributionData(xCols);
    }

    // Reached only when no axis parameters load; the returned data has no column array.
    return new FlatDistributionData();
  }

  public ReportDataBean toDataJaxb(FlatDistributionData FlatDistributionReportData, Entity flatDistributionReportInstance) {
    return new FlatDistributionDataBean(FlatDistributionReportData, flatDistributionReportInstance);
  }

  public ReportParameters getParameters(Entity reportInstance) {
    return new FlatDistributionParameters(reportInstance);
  }

  public String getType(Entity reportInstance) {
    return "flatDistribution";
  }

  protected boolean requiresRecalculation(Entity flatDistributionReport) {
    // getData sorts the columns by xSortOrder, so a change to it requires recalculation. Other
    // triggers come from the base rule.
    return super.requiresRecalculation(flatDistributionReport) || EntityOperations.hasChanges((TransientEntity)flatDistributionReport, "xSortOrder");
  }

  protected void createDefaultAxis(Entity flatDistributionReport) {
    AggregationAssociationSemantics.setOneToOne(flatDistributionReport, "xReportAxis", "asXReport", MatrixReportAxisImpl.constructor());
  }

  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity flatDistributionReport) {
    // When the x axis is bound to a custom field prototype, that prototype alone is returned as
    // the mandatory linked one. Otherwise the base class decides.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(flatDistributionReport, "xReportAxis"), "customFieldPrototype"), null)) {
      return QueryOperations.singleton(AssociationSemantics.getToOne(AssociationSemantics.getToOne(flatDistributionReport, "xReportAxis"), "customFieldPrototype"));
    }
    return super.getMandatoryLinkedCustomFieldPrototypes(flatDistributionReport);
  }

  public static Entity constructor() {
    return ((FlatDistributionReportImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
