/*
 * JAXB bean carrying an axis type's name. XmlSeeAlso makes JAXB bind the period subclass too,
 * which uses the same axisType root element.
 */
package jetbrains.youtrack.agile.chart;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisTypeBean")
@XmlSeeAlso({AxisPeriodTypeBean.class})
public class AxisTypeBean {

  @XmlElement(name = "name")
  private String name;

  public AxisTypeBean() {
  }

  public AxisTypeBean(String name) {
    this.name = evalName(name);
  }
  
  public String getName() {
    return name;
  }

  // Returns the argument unchanged.
  private String evalName(String name) {
    return name;
  }
}
