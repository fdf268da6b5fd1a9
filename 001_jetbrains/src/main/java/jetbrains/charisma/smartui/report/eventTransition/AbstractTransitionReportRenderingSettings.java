/*
 * Maps EventTransitionReportBean XML to and from transition-report entities and exports saved
 * report data as CSV. createFrom builds the entity through the subclass's construct(), applies the
 * base doCreate and then doPopulate; updateFrom runs doUpdate and then the same doPopulate on an
 * existing report. doPopulate sets the prototype, the subclass-specific states, the sort order,
 * the presentation, the x-axis field and the range. getFields lists the bundle values that the
 * report's field can take.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.DistributionReportUtils;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionData;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionReportPresentation;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class AbstractTransitionReportRenderingSettings<T extends Entity> extends YoutrackReportRenderingSettings {
  public AbstractTransitionReportRenderingSettings(String type, String typeDisplayNameLocalizationId) {
    super(type, typeDisplayNameLocalizationId);
  }

  @Override
  public Class getMarshaller() {
    return EventTransitionReportBean.class;
  }

  @Override
  public Entity createFrom(Object obj) {
    final EventTransitionReportBean jaxb = (EventTransitionReportBean) obj;
    T result = construct();
    // doPopulate runs after doCreate, so the report-specific values it writes are applied last.
    doCreate(result, jaxb);
    doPopulate(jaxb, result);
    return result;
  }

  private void doPopulate(EventTransitionReportBean jaxb, T result) {
    // The prototype is looked up by the name given in the bean.
    Entity proto = CustomFieldPrototypeImpl.findPrototype(jaxb.getParameters().getCustomFieldPrototype().getName());
    DirectedAssociationSemantics.setToOne(result, "customFieldPrototype", proto);
    populateStates(result, jaxb);
    DirectedAssociationSemantics.setToOne(result, "xSortOrder", sortOrderFromString(jaxb.getParameters().getXsortOrder()));
    // Stores the id of the presentation constant named in the bean, not its name.
    PrimitiveAssociationSemantics.set(result, "presentation", Integer.valueOf(FlatDistributionReportPresentation.valueOf(jaxb.getParameters().getPresentation()).id), Integer.class);
    Iterable<BaseField> accessibleFilterFields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident());
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(result, "xAxis"), "AbstractReportAxis")).setField(DistributionReportUtils.accessibleFieldFromString(accessibleFilterFields, jaxb.getParameters().getXaxis().getPresentation()), AssociationSemantics.getToOne(result, "xAxis"));
    // The range is replaced by the value the bean's range produces from the report's current
    // range.
    DirectedAssociationSemantics.setToOne(result, "range", jaxb.getParameters().getRange().getNew(AssociationSemantics.getToOne(result, "range")));
  }

  protected abstract void populateStates(T result, EventTransitionReportBean jaxb);

  protected abstract T construct();

  @Override
  public void updateFrom(Entity report, Object obj) {
    EventTransitionReportBean jaxb = (EventTransitionReportBean) obj;
    doUpdate(report, jaxb);
    // The entity is cast unchecked to T, so the caller must pass a report of the subclass's type.
    doPopulate(jaxb, (T) report);
  }

  private Entity sortOrderFromString(String val) {
    // The sort order entity is found by matching its enum constant name to the string from the
    // bean.
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("__ENUM_CONST_NAME__", val)));
  }

  @Override
  public void export(Entity report, PrintWriter writer) throws IOException {
    // Exports the data saved with the report; nothing is recomputed here.
    FlatDistributionData data = (FlatDistributionData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report);
    final Entity r = DnqUtils.cast(report, "AbstractTransitionReport");
    CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), AssociationSemantics.getToOne(r, "customFieldPrototype"));
    // The first column header is the field's presentation when a keyword node exists for the
    // prototype, and "Name" otherwise; each row holds a column's display name and size.
    String nameHeader = (node != null ? node.getField().getPresentation() : "Name");
    Iterable<String> header = Sequence.<String>fromArray(new String[]{nameHeader, "Count"});
    CSVExport.export(writer, Sequence.fromIterable(data.getXColumns()).<Object[]>select(new ISelector<Column, Object[]>() {
      public Object[] select(Column it) {
        return (Object[]) (new Object[]{it.getDisplayName(), it.getSize()});
      }
    }), header);
  }

  @Override
  public boolean isSlow(Entity report) {
    // Transition reports are always reported as slow.
    return true;
  }

  /**
   * Starts from every instance of the report's prototype; if the report has projects, only that
   * prototype's project custom field in each of those projects is used. The bundle children of
   * each field are then flattened and deduplicated, so two projects sharing one bundle list each
   * value once.
   */
  public static Iterable<Entity> getFields(final Entity report) {
    final Entity proto = AssociationSemantics.getToOne(report, "customFieldPrototype");
    Iterable<Entity> fields = AssociationSemantics.getToMany(proto, "instances");
    if (Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(report, "projects"))).isNotEmpty()) {
      fields = Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(report, "projects"))).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity project) {
          return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "CustomFieldPrototype")).getProjectCustomField(project, proto);
        }
      });
    }

    return QueryOperations.distinct(Sequence.fromIterable(fields).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((Iterable<Entity>) AssociationSemantics.getToMany(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getBundle(it), "FieldBundle"), "children"));
      }
    }));
  }
}
