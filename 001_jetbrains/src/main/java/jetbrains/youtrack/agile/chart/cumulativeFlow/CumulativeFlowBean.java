/*
 * JAXB-bound view of one cumulative-flow chart, marshalled as the cumulativeFlow element. The
 * four-argument constructor copies the axis captions from a CumulativeFlowData.Result and formats
 * the last-update time for the current user. It also turns the column names, palette colors and
 * per-day sample map into arrays. Each eval method receives all four inputs but reads only what
 * its field needs. name and color are parallel by position, and each sample's count list uses the
 * same positions.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "cumulativeFlow")
@XmlType(name = "CumulativeFlowBean")
public class CumulativeFlowBean {
  @XmlElement(name = "lastUpdate")
  private String lastUpdate;
  @XmlElement(name = "xLabel")
  private String xLabel;
  @XmlElement(name = "yLabel")
  private String yLabel;
  @XmlElement(name = "name")
  private String[] name;
  @XmlElement(name = "color")
  private String[] color;
  @XmlElement(name = "sample")
  private CumulativeFlowSeriesBean[] sample;

  /**
   * No-argument constructor that JAXB uses to create instances when unmarshalling; it leaves every
   * field null.
   */
  public CumulativeFlowBean() {
  }

  public CumulativeFlowBean(CumulativeFlowData.Result flowDataResult, List<String> seriesNames, List<IndexedPallete> colors, Long lastUpdate) {
    this.lastUpdate = evalLastUpdate(flowDataResult, seriesNames, colors, lastUpdate);
    this.xLabel = evalXLabel(flowDataResult, seriesNames, colors, lastUpdate);
    this.yLabel = evalYLabel(flowDataResult, seriesNames, colors, lastUpdate);
    this.name = evalName(flowDataResult, seriesNames, colors, lastUpdate);
    this.color = evalColor(flowDataResult, seriesNames, colors, lastUpdate);
    this.sample = evalSample(flowDataResult, seriesNames, colors, lastUpdate);
  }

  public String getLastUpdate() {
    return lastUpdate;
  }

  public String getXLabel() {
    return xLabel;
  }

  public String getYLabel() {
    return yLabel;
  }

  public String[] getName() {
    return name;
  }

  public String[] getColor() {
    return color;
  }

  public CumulativeFlowSeriesBean[] getSample() {
    return sample;
  }

  /**
   * Converts the millis into the time zone of the user from CurrentUserResidence.getResident and
   * prints them with the optimal formatter. The text therefore depends on who is current when the
   * bean is built, not on the user the chart was calculated for.
   */
  private String evalLastUpdate(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return DateTimeOperations.print(DateTimeOperations.convert(lastUpdate, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null);
  }

  private String evalXLabel(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return flowDataResult.getXLabel();
  }

  private String evalYLabel(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return flowDataResult.getYLabel();
  }

  private String[] evalName(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return ListSequence.fromList(seriesNames).toGenericArray(String.class);
  }

  /**
   * A palette entry with no background yields an empty string, so every color element is a string
   * rather than null.
   */
  private String[] evalColor(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return ListSequence.fromList(colors).select(new ISelector<IndexedPallete, String>() {
      public String select(IndexedPallete it) {
        return StringUtils.defaultString(it.getBg());
      }
    }).toGenericArray(String.class);
  }

  /**
   * Builds one series bean per map entry, in the map's iteration order. For a Result built by
   * CalculateCumulativeFlowJob that order is chronological, because the samples map is a
   * LinkedHashMap filled day by day.
   */
  private CumulativeFlowSeriesBean[] evalSample(final CumulativeFlowData.Result flowDataResult, final List<String> seriesNames, final List<IndexedPallete> colors, final Long lastUpdate) {
    return MapSequence.fromMap(flowDataResult.getSamples()).select(new ISelector<IMapping<Long, List<Integer>>, CumulativeFlowSeriesBean>() {
      public CumulativeFlowSeriesBean select(IMapping<Long, List<Integer>> pair) {
        return new CumulativeFlowSeriesBean(pair.key(), pair.value());
      }
    }).toGenericArray(CumulativeFlowSeriesBean.class);
  }
}
