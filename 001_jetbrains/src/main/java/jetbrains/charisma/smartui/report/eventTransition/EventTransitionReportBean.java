/*
 * Wraps an event-transition report entity as the JAXB root element "timeReport". On top of what
 * ReportBean holds, it adds a "parameters" child that the constructor builds from the same entity.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "timeReport")
@XmlType(name = "EventTransitionReportBean")
public class EventTransitionReportBean extends ReportBean {
  /**
   * JAXB needs a no-argument constructor to unmarshal. On this path parameters stays null until it
   * is filled from XML.
   */
  public EventTransitionReportBean() {
    super();
  }

  public EventTransitionReportBean(Entity __eventTransitionReportInstance) {
    super(__eventTransitionReportInstance);
    parameters = evalParameters(__eventTransitionReportInstance);
  }

  @XmlElement(name = "parameters")
  private EventTransitionReportParameters parameters;

  public EventTransitionReportParameters getParameters() {
    return parameters;
  }

  private EventTransitionReportParameters evalParameters(Entity __eventTransitionReportInstance) {
    return new EventTransitionReportParameters(__eventTransitionReportInstance);
  }
}
