/*
 * Holds one counted bucket of a report, a group label paired with its integer count, serialized by
 * Jackson under the keys group and count.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Count implements Serializable {
  private static final long serialVersionUID = 42L;

  @JsonProperty(value = "group")
  public String group;
  @JsonProperty(value = "count")
  public int count;

  public Count() {
  }

  public Count(final String group, int count) {
    this.group = group;
    this.count = count;
  }
}
