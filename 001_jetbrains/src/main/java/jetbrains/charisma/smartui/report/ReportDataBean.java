/*
 * JAXB base for the serialized data of a report, with no fields of its own.
 */
package jetbrains.charisma.smartui.report;

import javax.xml.bind.annotation.XmlType;
import jetbrains.exodus.entitystore.Entity;

/**
 * Base of the serialized data of a report; each kind of report adds its own data.
 */
@XmlType(name = "ReportDataBean")
public class ReportDataBean {
  /**
   * Needed by JAXB.
   */
  public ReportDataBean() {
  }

  /**
   * Reads nothing from report; subclasses such as ReportDataError call it and then read their own
   * values.
   */
  public ReportDataBean(Entity report) {
  }
}
