/*
 * Builds the XML-bound burndown chart payload from a calculated BurndownData.Result, the stored
 * last-update timestamp and the y-axis type. The full constructor fills the fields in declaration
 * order, calling one private eval method per field. Most eval methods copy a value out of the
 * result or the arguments. Two do real work: the last update is formatted as text in the current
 * user's time zone, and the sample map becomes an array of BurndownSample elements. The empty
 * constructor leaves every field unset, which JAXB needs for unmarshalling.
 */
package jetbrains.youtrack.agile.chart.burndown;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.AxisTypeBean;

@XmlRootElement(name = "burndown")
@XmlType(name = "BurndownBean")
public class BurndownBean {

  @XmlElement(name = "lastUpdate")
  private String lastUpdate;

  @XmlElement(name = "xLabel")
  private String xLabel;

  @XmlElement(name = "yLabel")
  private String yLabel;

  @XmlElement(name = "yAxisType")
  private AxisTypeBean yAxisType;

  /**
   * Primitive float, so an instance built with the empty constructor reports 0 rather than null.
   */
  @XmlElement(name = "idealBurndown")
  private float idealBurndown;

  /**
   * Copied straight from the result, so it is null whenever the result carries no sprint finish.
   */
  @XmlElement(name = "sprintFinish")
  private Long sprintFinish;

  @XmlElement(name = "sample")
  private BurndownSample[] sample;

  public BurndownBean() {
  }

  /**
   * The result must be non-null, because each eval method except the y-axis and last-update ones
   * reads from it.
   */
  public BurndownBean(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    this.lastUpdate = evalLastUpdate(result, lastUpdate, yAxisFieldType);
    this.xLabel = evalXLabel(result, lastUpdate, yAxisFieldType);
    this.yLabel = evalYLabel(result, lastUpdate, yAxisFieldType);
    this.yAxisType = evalYAxisType(result, lastUpdate, yAxisFieldType);
    this.idealBurndown = evalIdealBurndown(result, lastUpdate, yAxisFieldType);
    this.sprintFinish = evalSprintFinish(result, lastUpdate, yAxisFieldType);
    this.sample = evalSample(result, lastUpdate, yAxisFieldType);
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

  public AxisTypeBean getYAxisType() {
    return yAxisType;
  }

  public float getIdealBurndown() {
    return idealBurndown;
  }

  public Long getSprintFinish() {
    return sprintFinish;
  }

  public BurndownSample[] getSample() {
    return sample;
  }

  /**
   * Converts the millisecond timestamp into the time zone of the current resident user and prints
   * it with the "optimal" formatter. A user entity must be resident on this thread, since it is
   * cast to UserImpl to read its time zone.
   */
  private String evalLastUpdate(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return DateTimeOperations.print(DateTimeOperations.convert(lastUpdate, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null);
  }

  private String evalXLabel(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return result.getXLabel();
  }

  private String evalYLabel(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return result.getYLabel();
  }

  private AxisTypeBean evalYAxisType(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return yAxisFieldType;
  }

  private float evalIdealBurndown(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return result.getIdealBurndown();
  }

  private Long evalSprintFinish(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return result.getSprintFinish();
  }

  /**
   * Each map entry becomes one sample, with the key as its time and the value as its value, in the
   * map's iteration order. For example, {1000 -> 5.0, 2000 -> 3.5} yields samples (1000, 5.0) and
   * (2000, 3.5). The (float) cast unboxes the Float value, so a null value would throw
   * NullPointerException.
   */
  private BurndownSample[] evalSample(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    return MapSequence.fromMap(result.getSamples()).<BurndownSample>select(new ISelector<IMapping<Long, Float>, BurndownSample>() {
      public BurndownSample select(IMapping<Long, Float> it) {
        return new BurndownSample(((Long) it.key()), ((float) it.value()));
      }
    }).<BurndownSample>toGenericArray(BurndownSample.class);
  }
}
