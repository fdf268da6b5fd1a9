/*
 * JAXB form of the data of a failed report, read once from the report entity in the constructor
 * and exposed through getters.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import jetbrains.exodus.entitystore.Entity;

/**
 * The data of a report in ERROR: the kind of error and its message.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "ReportDataError")
public class ReportDataError extends ReportDataBean {
  @XmlAttribute(name = "error")
  private String error;
  @XmlAttribute(name = "errorMessage")
  private String errorMessage;

  public ReportDataError() {
  }

  public ReportDataError(Entity report) {
    super(report);
    // The error link of the report is an enum entity; its constant name is what gets serialized,
    // not a display text.
    this.error = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "error"), "__ENUM_CONST_NAME__", String.class, null);
    // The message is taken as stored and is null when unset.
    this.errorMessage = (String) PrimitiveAssociationSemantics.get(report, "errorMessage", String.class, null);
  }

  public String getError() {
    return error;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
