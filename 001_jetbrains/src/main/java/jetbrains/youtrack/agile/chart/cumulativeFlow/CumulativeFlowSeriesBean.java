/*
 * JAXB-mapped data point, written as a "series" element with a "time" child and "value" children.
 * The list constructor keeps the time as given and turns the value list into an Integer array. The
 * no-argument constructor leaves both fields null for JAXB to fill.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "series")
@XmlType(
  name = "CumulativeFlowSeriesBean"
)
public class CumulativeFlowSeriesBean {
  public CumulativeFlowSeriesBean() {
  }

  @XmlElement(name = "time")
  private Long time;

  @XmlElement(name = "value")
  private Integer[] value;

  public CumulativeFlowSeriesBean(Long time, List<Integer> values) {
    this.time = evalTime(time, values);
    this.value = evalValue(time, values);
  }

  public Long getTime() {
    return this.time;
  }

  public Integer[] getValue() {
    return this.value;
  }

  private Long evalTime(Long time, List<Integer> values) {
    return time;
  }

  private Integer[] evalValue(Long time, List<Integer> values) {
    return ListSequence.fromList(values).toGenericArray(Integer.class);
  }
}
