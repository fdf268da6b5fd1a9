/*
 * Reads only the "type" attribute of a "timeReport" root; Jackson skips unknown JSON properties,
 * so a report's other fields are ignored.
 */
package jetbrains.charisma.smartui.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeReport")
@JsonIgnoreProperties(
  ignoreUnknown = true
)
public class ReportWrapper {
  @XmlAttribute(name = "type")
  private String type;

  public ReportWrapper() {
  }
  public String getType() {
    return type;
  }
}
