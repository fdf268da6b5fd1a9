/*
 * JAXB-mapped bean, written as a "cumulativeFlow" element, that carries the computed data of a
 * cumulative flow report: axis labels, series names, palette color indexes and per-key samples.
 * The data constructor first lets ReportDataBean take the report entity, then fills each field
 * once from a CumulativeFlowResult through the eval methods. The no-argument constructor leaves
 * every field null so JAXB can populate it.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

@XmlRootElement(name = "cumulativeFlow")
@XmlType(name = "CumulativeFlowBean")
public class CumulativeFlowBean extends ReportDataBean {
  @XmlElement(name = "xlabel")
  private String xlabel;
  @XmlElement(name = "ylabel")
  private String ylabel;
  /**
   * name and color are filled from two separate lists of the result, each in its own list order.
   * Nothing here checks that the two lists have the same length.
   */
  @XmlElement(name = "name")
  private String[] name;
  @XmlElement(name = "color")
  private Integer[] color;
  @XmlElement(name = "sample")
  private CumulativeFlowSeriesBean[] sample;

  public CumulativeFlowBean() {
  }

  /**
   * The report entity goes only to the superclass; the eval methods accept it but read everything
   * from result.
   */
  public CumulativeFlowBean(CumulativeFlowResult result, Entity report) {
    super(report);
    this.xlabel = evalXlabel(result, report);
    this.ylabel = evalYlabel(result, report);
    this.name = evalName(result, report);
    this.color = evalColor(result, report);
    this.sample = evalSample(result, report);
  }

  public String getXlabel() {
    return xlabel;
  }

  public String getYlabel() {
    return ylabel;
  }

  public String[] getName() {
    return name;
  }

  public Integer[] getColor() {
    return color;
  }

  public CumulativeFlowSeriesBean[] getSample() {
    return sample;
  }

  private String evalXlabel(CumulativeFlowResult result, Entity report) {
    return result.getXLabel();
  }

  private String evalYlabel(CumulativeFlowResult result, Entity report) {
    return result.getYLabel();
  }

  private String[] evalName(CumulativeFlowResult result, Entity report) {
    return ListSequence.fromList(result.getColumnNames()).toGenericArray(String.class);
  }

  /**
   * Only the index of each IndexedPallete is kept, so the XML carries palette positions such as 3
   * rather than color values.
   */
  private Integer[] evalColor(CumulativeFlowResult result, Entity report) {
    return ListSequence.fromList(result.getColumnColors()).select(new ISelector<IndexedPallete, Integer>() {
      public Integer select(IndexedPallete it) {
        return it.index;
      }
    }).toGenericArray(Integer.class);
  }

  /**
   * Each map entry becomes one series bean built from its Long key and its list of Integer values.
   * The array follows the iteration order of the map returned by getSamples.
   */
  private CumulativeFlowSeriesBean[] evalSample(CumulativeFlowResult result, Entity report) {
    return MapSequence.fromMap(result.getSamples()).select(new ISelector<IMapping<Long, List<Integer>>, CumulativeFlowSeriesBean>() {
      public CumulativeFlowSeriesBean select(IMapping<Long, List<Integer>> it) {
        return new CumulativeFlowSeriesBean(it.key(), it.value());
      }
    }).toGenericArray(CumulativeFlowSeriesBean.class);
  }

}
