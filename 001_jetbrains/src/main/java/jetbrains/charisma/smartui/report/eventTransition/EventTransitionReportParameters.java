/*
 * Builds the serializable "parameters" element of an event-transition report, reading each value
 * from the report entity once, in the constructor. Linked entities become plain values. The time
 * range becomes its bean and the custom field prototype becomes a reference. Each source or target
 * state becomes its presentation string, the x axis becomes a FilterField, the sort order becomes
 * its enum constant name, and the stored presentation number becomes an enum name. The getters
 * only return what the constructor stored.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.rest.FilterField;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionReportPresentation;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "EventTransitionReportParameters")
public class EventTransitionReportParameters extends ReportParameters {
  /**
   * Used by JAXB unmarshalling. Every field stays null until it is filled from XML.
   */
  public EventTransitionReportParameters() {
    super();
  }

  public EventTransitionReportParameters(Entity __eventTransitionReportInstance) {
    super(__eventTransitionReportInstance);
    range = evalRange(__eventTransitionReportInstance);
    customFieldPrototype = evalCustomFieldPrototype(__eventTransitionReportInstance);
    // The state names are evaluated here and copied into new ArrayLists, which gives the List
    // fields that JAXB marshals.
    sourceStates = ListSequence.fromListWithValues(new ArrayList<String>(), evalSourceStates(__eventTransitionReportInstance));
    targetStates = ListSequence.fromListWithValues(new ArrayList<String>(), evalTargetStates(__eventTransitionReportInstance));
    xaxis = evalXaxis(__eventTransitionReportInstance);
    xsortOrder = evalXsortOrder(__eventTransitionReportInstance);
    presentation = evalPresentation(__eventTransitionReportInstance);
  }

  @XmlElement(name = "range")
  private AbstractTimeRangeBean range;

  public AbstractTimeRangeBean getRange() {
    return range;
  }

  @XmlElement(name = "customFieldPrototype")
  private CustomFieldPrototypeRef customFieldPrototype;

  public CustomFieldPrototypeRef getCustomFieldPrototype() {
    return customFieldPrototype;
  }

  @XmlElement(name = "sourceStates")
  private List<String> sourceStates;

  public List<String> getSourceStates() {
    return sourceStates;
  }

  @XmlElement(name = "targetStates")
  private List<String> targetStates;

  public List<String> getTargetStates() {
    return targetStates;
  }

  @XmlElement(name = "xaxis")
  private FilterField xaxis;

  public FilterField getXaxis() {
    return xaxis;
  }

  @XmlElement(name = "xsortOrder")
  private String xsortOrder;

  public String getXsortOrder() {
    return xsortOrder;
  }

  @XmlElement(name = "presentation")
  private String presentation;

  public String getPresentation() {
    return presentation;
  }

  private AbstractTimeRangeBean evalRange(Entity __eventTransitionReportInstance) {
    // The range link is read twice. The first read picks the AbstractTimeRange implementation
    // registered for the linked entity's type, and the second is the entity that implementation
    // converts with asBean.
    return ((AbstractTimeRangeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__eventTransitionReportInstance, "range"), "AbstractTimeRange")).asBean(AssociationSemantics.getToOne(__eventTransitionReportInstance, "range"));
  }

  private CustomFieldPrototypeRef evalCustomFieldPrototype(Entity __eventTransitionReportInstance) {
    // Wraps the linked prototype entity in a reference that can be serialized.
    return new CustomFieldPrototypeRef(AssociationSemantics.getToOne(__eventTransitionReportInstance, "customFieldPrototype"));
  }

  private Iterable<String> evalSourceStates(final Entity __eventTransitionReportInstance) {
    // Looks up the transition-report implementation for this entity and asks it for the source
    // states; for EventTransitionReportImpl these come from the "sourceStates" to-many link. Each
    // state entity is then mapped to the presentation string its Field implementation gives. For
    // example, two linked states yield two strings, in the order the link returns them.
    return Sequence.fromIterable(((AbstractTransitionReportImpl)DnqUtils.getPersistentClassInstance(__eventTransitionReportInstance, "AbstractTransitionReport")).getSourceStates(__eventTransitionReportInstance)).select(new ISelector<Entity, String>() {
      public String select(Entity __name__) {
        return ((FieldImpl)DnqUtils.getPersistentClassInstance(__name__, "Field")).getPresentation(__name__);
      }
    });
  }

  private Iterable<String> evalTargetStates(final Entity __eventTransitionReportInstance) {
    // Works like evalSourceStates, but over the implementation's target states, which
    // EventTransitionReportImpl takes from the "targetStates" link.
    return Sequence.fromIterable(((AbstractTransitionReportImpl)DnqUtils.getPersistentClassInstance(__eventTransitionReportInstance, "AbstractTransitionReport")).getTargetStates(__eventTransitionReportInstance)).select(new ISelector<Entity, String>() {
      public String select(Entity __name__) {
        return ((FieldImpl)DnqUtils.getPersistentClassInstance(__name__, "Field")).getPresentation(__name__);
      }
    });
  }

  private FilterField evalXaxis(Entity __eventTransitionReportInstance) {
    // The axis entity under the "xAxis" link supplies the field, through the AbstractReportAxis
    // implementation registered for its type. The second FilterField argument is passed as null.
    return new FilterField(((AbstractReportAxisImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__eventTransitionReportInstance, "xAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(__eventTransitionReportInstance, "xAxis")), null);
  }

  private String evalXsortOrder(Entity __eventTransitionReportInstance) {
    // Reads the "__ENUM_CONST_NAME__" property of the linked sort-order entity, so the stored
    // value is that constant's name as a string.
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__eventTransitionReportInstance, "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null);
  }

  private String evalPresentation(Entity __eventTransitionReportInstance) {
    // The stored integer id is turned into an enum name: 0 gives "DEFAULT" and 1 gives "PIE". Any
    // other id makes byId throw IllegalArgumentException, which fails the whole constructor.
    return FlatDistributionReportPresentation.byId((Integer)PrimitiveAssociationSemantics.get(__eventTransitionReportInstance, "presentation", Integer.class, null)).name();
  }
}
