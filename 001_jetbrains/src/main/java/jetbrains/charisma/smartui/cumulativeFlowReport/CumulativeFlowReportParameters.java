/*
 * Builds the parameter set a cumulative flow report sends to clients, read once from a report
 * entity and serialized with JAXB under "parameters". The constructor follows the report's
 * "config" link. For each of the range, the series and the custom field prototype, it asks the
 * persistent class registered for that config entity, so subtype overrides such as the independent
 * config decide the values. Each series entity becomes a FieldBean built from its linked field's
 * presentation and name and the series' own colorIndex.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "CumulativeFlowReportParameters")
public class CumulativeFlowReportParameters extends ReportParameters {
  @XmlElement(name = "range")
  private AbstractTimeRangeBean range;
  @XmlElement(name = "series")
  private List<FieldBean> series;
  @XmlElement(name = "customFieldPrototype")
  private CustomFieldPrototypeRef customFieldPrototype;

  /**
   * JAXB needs this no-argument constructor to unmarshal; it leaves all three fields null.
   */
  public CumulativeFlowReportParameters() {
  }

  public CumulativeFlowReportParameters(Entity report) {
    super(report);
    this.range = evalRange(report);
    // The distinct series are copied into a fresh ArrayList, so the stored list is a plain list
    // owned by this object.
    this.series = ListSequence.fromListWithValues(new ArrayList<FieldBean>(), evalSeries(report));
    this.customFieldPrototype = evalCustomFieldPrototype(report);
  }

  public AbstractTimeRangeBean getRange() {
    return range;
  }

  public List<FieldBean> getSeries() {
    return series;
  }

  public CustomFieldPrototypeRef getCustomFieldPrototype() {
    return customFieldPrototype;
  }

  private AbstractTimeRangeBean evalRange(Entity report) {
    // The config link is read twice: once to pick the implementation class for its entity type,
    // then again as the argument that implementation reads.
    return ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(report, "config"), "CumulativeFlowConfig")).getRangeBean(AssociationSemantics.<Entity>getToOne(report, "config"));
  }

  private List<FieldBean> evalSeries(Entity report) {
    return Sequence.<Entity>fromIterable(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(report, "config"), "CumulativeFlowConfig")).getDistinctSeries(AssociationSemantics.<Entity>getToOne(report, "config"))).select(new ISelector<Entity, FieldBean>() {
      @Override
      public FieldBean select(Entity it) {
        Entity field = AssociationSemantics.<Entity>getToOne(it, "field");

        // The resolved flag is always false here, whereas the available-series endpoint sets it
        // from State.isResolved; defaultAgileColumn is worked out inside FieldBean from the field
        // name.
        return new FieldBean(((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field), (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null), ((Integer) PrimitiveAssociationSemantics.get(it, "colorIndex", Integer.class, null)).intValue(), false);
      }
    }).toListSequence();
  }

  private CustomFieldPrototypeRef evalCustomFieldPrototype(Entity report) {
    // Wraps whatever prototype entity the config implementation returns.
    return new CustomFieldPrototypeRef(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(report, "config"), "CumulativeFlowConfig")).getCustomFieldPrototype(AssociationSemantics.<Entity>getToOne(report, "config")));
  }
}
