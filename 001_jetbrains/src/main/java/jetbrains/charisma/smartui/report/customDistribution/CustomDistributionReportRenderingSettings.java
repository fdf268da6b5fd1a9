/*
 * Connects custom distribution report entities with their JAXB bean form and CSV export.
 * createFrom builds a new entity, applies the base fields through doCreate, then fills the report
 * from the bean's parameters with doPopulate. updateFrom first deletes the existing series,
 * default group, project groups and range, then runs doPopulate, so an update replaces all of that
 * state. doPopulate creates the series before the group settings, because those settings are built
 * from the report's sorted series.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.ProjectShort;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomDistributionReportRenderingSettings extends YoutrackReportRenderingSettings {
  public CustomDistributionReportRenderingSettings() {
    super("customDistribution", "CustomDistributionReport.Display_Name");
  }

  /**
   * Delegates to the static factory, which depends on the report handler having been registered.
   */
  protected Entity construct() {
    return CustomDistributionReportImpl.constructor();
  }

  public Class getMarshaller() {
    return CustomDistributionReportBean.class;
  }

  public Entity createFrom(Object obj) {
    CustomDistributionReportBean jaxb = (CustomDistributionReportBean) obj;
    final Entity result = construct();
    super.doCreate(result, jaxb);
    doPopulate(jaxb, result);
    return result;
  }

  /**
   * Series must be created first: the default group and project group fromJaxb calls below receive
   * the report's series as already stored, sorted by element order.
   */
  private void doPopulate(CustomDistributionReportBean bean, final Entity report) {
    final CustomDistributionReportParameters params = bean.getParameters();
    for (final SeriesSettingsBean series : ListSequence.fromList(params.getSerieses())) {
      // The function object is invoked right away; its return value is discarded.
      new _FunctionTypes._return_P0_E0<Comparable>() {
        public Comparable invoke() {
          Entity addend = CustomDistributionSeriesSettingsImpl.fromJaxb(series);
          DirectedAssociationSemantics.createToMany(report, "serieses", addend);
          // Adds 0x100 (256) to the report's association order counter and stores the new value as
          // the series element order; e.g. a counter of 0 gives the first series 256 and the
          // second 512.
          return PrimitiveAssociationSemantics.set(addend, "_int_element_order_CustomDistributionReport_serieses", PrimitiveAssociationSemantics.set(report, "_int_association_order_CustomDistributionReport_serieses", ((Integer) PrimitiveAssociationSemantics.get(report, "_int_association_order_CustomDistributionReport_serieses", Integer.class, null)) + 0x100, Integer.class), Integer.class);
        }
      }.invoke();
    }
    // The default group is linked one-to-one to the report, with "report" as its back link.
    UndirectedAssociationSemantics.setOneToOne(report, "defaultGroup", "report", CustomDistributionDefaultGroupSettingsImpl.fromJaxb(params.getDefaultGroup(), (QueryOperations.query(AssociationSemantics.getToMany(report, "serieses"), "CustomDistributionSeriesSettings", new SortByProperty(null, "_int_element_order_CustomDistributionReport_serieses", true)))));
    for (ProjectGroupSettingsBean projectGroup : params.getProjectGroups()) {
      UndirectedAssociationSemantics.createOneToMany(report, "projectGroups", "report", CustomDistributionProjectGroupSettingsImpl.fromJaxb(projectGroup, (QueryOperations.query(AssociationSemantics.getToMany(report, "serieses"), "CustomDistributionSeriesSettings", new SortByProperty(null, "_int_element_order_CustomDistributionReport_serieses", true)))));
    }
    AbstractTimeRangeBean range = params.getRange();
    // A range is optional; getNew receives the current range, which after updateFrom is null.
    if (range != null) {
      DirectedAssociationSemantics.setToOne(report, "range", range.getNew(AssociationSemantics.getToOne(report, "range")));
    }
    // Stores the bean's projects as comma-separated local ids resolved by short name, e.g. ids 7
    // and 3 give "7,3", which getOrderedProjects reads back in that order.
    PrimitiveAssociationSemantics.set(report, "projectsOrder", IterableUtils.join((ListSequence.fromList(bean.getParameters().getProjects()).select(new ISelector<ProjectShort, String>() {
      public String select(ProjectShort it) {
        return Long.toString((ProjectImpl.findProject(it.getShortName())).getId().getLocalId());
      }
    })), ","), String.class);
  }

  public void updateFrom(Entity report, Object obj) {
    CustomDistributionReportBean jaxb = (CustomDistributionReportBean) obj;
    final Entity r = DnqUtils.<Entity>cast(report, "CustomDistributionReport");
    super.doUpdate(r, jaxb);
    // Removes every existing series, so doPopulate starts from an empty series list and fresh
    // order values.
    for (Entity series : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(r, "serieses"), "CustomDistributionSeriesSettings", new SortByProperty(null, "_int_element_order_CustomDistributionReport_serieses", true)))) {
      EntityOperations.remove(series);
    }
    EntityOperations.remove(AssociationSemantics.getToOne(r, "defaultGroup"));
    for (Entity prj : Sequence.fromIterable(AssociationSemantics.getToMany(r, "projectGroups"))) {
      EntityOperations.remove(prj);
    }
    if (!EntityOperations.equals(AssociationSemantics.getToOne(r, "range"), null)) {
      EntityOperations.remove(AssociationSemantics.getToOne(r, "range"));
    }
    // Clears the range link so doPopulate passes null to getNew rather than the removed entity.
    DirectedAssociationSemantics.setToOne(r, "range", null);
    doPopulate(jaxb, r);
  }

  /**
   * Writes one CSV row per Count as (project index, group, count), e.g. saved data [[a,b],[c]]
   * gives rows (0,a), (0,b), (1,c).
   */
  public void export(Entity report, PrintWriter writer) throws IOException {
    List<List<Count>> data = (List<List<Count>>) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report);
    Iterable<String> header = Sequence.fromArray(new String[]{"", "Group", "Count"});
    // Starts at -1 and is incremented before the first inner list is mapped, so the first project
    // gets index 0.
    final Wrappers._int count = new Wrappers._int(-1);
    CSVExport.export(writer, ListSequence.fromList(data).translate(new ITranslator2<List<Count>, Object[]>() {
      public Iterable<Object[]> translate(List<Count> it) {
        count.value++;
        return ListSequence.fromList(it).select(new ISelector<Count, Object[]>() {
          public Object[] select(Count it) {
            return new Object[]{count.value, it.group, it.count};
          }
        });
      }
    }).toListSequence(), header);
  }

  /**
   * Always reports that this report is not slow to compute.
   */
  public boolean isSlow(Entity report) {
    return false;
  }
}
