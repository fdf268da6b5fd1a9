/*
 * Reports how often one browser was seen: its name, its count, and that count as a formatted share
 * of a total. It is built from one map entry plus the total across all entries.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.mps.internal.collections.runtime.IMapping;

@XmlRootElement(name = "browserUsage")
@XmlType(name = "BrowserUsage")
public class BrowserUsage {
  @XmlAttribute(name = "browser")
  private String browser;
  @XmlAttribute(name = "usage")
  private long usage;
  @XmlAttribute(name = "percent")
  private String percent;

  public BrowserUsage() {
  }

  public BrowserUsage(IMapping<String, Integer> mapping, int total) {
    this.browser = evalBrowser(mapping, total);
    this.usage = evalUsage(mapping, total);
    this.percent = evalPercent(mapping, total);
  }

  public String getBrowser() {
    return this.browser;
  }

  public long getUsage() {
    return this.usage;
  }

  public String getPercent() {
    return this.percent;
  }

  private String evalBrowser(IMapping<String, Integer> mapping, int total) {
    return mapping.key();
  }

  private long evalUsage(IMapping<String, Integer> mapping, int total) {
    return (long) mapping.value();
  }

  /**
   * The cast to double avoids integer division. For example, 3 hits out of a total of 12 gives
   * 0.25, which is handed to formatFractionInPercents. A total of zero yields Infinity or NaN
   * instead of throwing.
   */
  private String evalPercent(IMapping<String, Integer> mapping, int total) {
    return MaintenanceUtil.formatFractionInPercents((double) mapping.value() / total);
  }
}
