/*
 * One chart point, a time paired with a value, bound to JAXB as a sample element. The constructor
 * passes both arguments through eval methods that return them unchanged, and the empty constructor
 * serves unmarshalling.
 */
package jetbrains.youtrack.agile.chart.burndown;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "sample")
@XmlType(name = "BurndownSample")
public class BurndownSample {

  @XmlElement(name = "time")
  private Long time;

  @XmlElement(name = "value")
  private float value;

  public BurndownSample() {
  }

  public BurndownSample(Long time, float value) {
    this.time = evalTime(time, value);
    this.value = evalValue(time, value);
  }

  public Long getTime() {
    return time;
  }

  public float getValue() {
    return value;
  }

  private Long evalTime(Long time, float value) {
    return time;
  }

  private float evalValue(Long time, float value) {
    return value;
  }
}
