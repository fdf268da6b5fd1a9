/*
 * Builds the "parameters" element of a flat distribution report from the report entity, in the
 * constructor. The x axis, read through the "xReportAxis" link, becomes a FilterField. The sort
 * order becomes its enum constant name, and the presentation id becomes an enum name. The getters
 * only return these stored values, and the no-argument constructor used by JAXB leaves them null.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.FilterField;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "FlatDistributionParameters")
public class FlatDistributionParameters extends ReportParameters {
  public FlatDistributionParameters() {
    super();
  }

  public FlatDistributionParameters(Entity __flatDistributionReportInstance) {
    super(__flatDistributionReportInstance);
    xaxis = evalXaxis(__flatDistributionReportInstance);
    xsortOrder = evalXsortOrder(__flatDistributionReportInstance);
    presentation = evalPresentation(__flatDistributionReportInstance);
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

  private FilterField evalXaxis(Entity __flatDistributionReportInstance) {
    // The axis link is read twice: once to find the AbstractReportAxis implementation registered
    // for its type, and once as the entity that implementation reads the field from. Here the link
    // is named "xReportAxis", whereas the event-transition parameters use "xAxis".
    return new FilterField(((AbstractReportAxisImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__flatDistributionReportInstance, "xReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(__flatDistributionReportInstance, "xReportAxis")), null);
  }

  private String evalXsortOrder(Entity __flatDistributionReportInstance) {
    // Stores the name of the enum constant behind the linked sort-order entity, taken from its
    // "__ENUM_CONST_NAME__" property.
    return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(__flatDistributionReportInstance, "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null);
  }

  private String evalPresentation(Entity __flatDistributionReportInstance) {
    // Id 0 maps to "DEFAULT" and 1 to "PIE". Any other stored id makes byId throw
    // IllegalArgumentException out of the constructor.
    return FlatDistributionReportPresentation.byId((Integer)PrimitiveAssociationSemantics.get(__flatDistributionReportInstance, "presentation", Integer.class, null)).name();
  }
}
