/*
 * Represents one chart point, a timestamp and a float value, mapped by JAXB to a "sample" element
 * with "time" and "value" children. The empty constructor lets JAXB create instances when
 * unmarshalling.
 */
package jetbrains.charisma.smartui.burndownReport;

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

  /**
   * evalTime and evalValue return their inputs unchanged, so the stored fields equal the
   * arguments.
   */
  public BurndownSample(final Long time, final float value) {
    this.time = evalTime(time, value);
    this.value = evalValue(time, value);
  }

  public Long getTime() {
    return time;
  }

  public float getValue() {
    return value;
  }

  private Long evalTime(final Long time, final float value) {
    return time;
  }

  private float evalValue(final Long time, final float value) {
    return value;
  }
}
