/*
 * Serializes one cumulative flow sample for JAXB as a time plus the array of values recorded at
 * that time; the list constructor turns the values into an Integer array.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "series")
@XmlType(name = "CumulativeFlowSeriesBean")
public class CumulativeFlowSeriesBean {
  @XmlElement(name = "time")
  private Long time;
  @XmlElement(name = "value")
  private Integer[] value;

  public CumulativeFlowSeriesBean() {
  }

  public CumulativeFlowSeriesBean(Long time, List<Integer> values) {
    this.time = evalTime(time, values);
    this.value = evalValue(time, values);
  }

  public Long getTime() {
    return time;
  }

  public Integer[] getValue() {
    return value;
  }

  private Long evalTime(Long time, List<Integer> values) {
    return time;
  }

  private Integer[] evalValue(Long time, List<Integer> values) {
    // toGenericArray with Integer.class yields a typed Integer[], so JAXB writes one "value"
    // element per entry; an empty list gives an empty array.
    return (Integer[]) ListSequence.fromList(values).toGenericArray(Integer.class);
  }
}
