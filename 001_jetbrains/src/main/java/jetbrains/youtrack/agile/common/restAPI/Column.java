/*
 * Carries one visible board column as JAXB data: its value plus optional min and max WIP bounds
 * read from a limit entity. The resource reads the same fields back on PUT, where both bounds
 * being null means no limit is touched.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;

@XmlRootElement(
  name = "column"
)
@XmlType(
  name = "Column"
)
public class Column {
  @XmlElement(
    name = "value"
  )
  private String value;
  @XmlElement(
    name = "min"
  )
  private Integer min;
  @XmlElement(
    name = "max"
  )
  private Integer max;

  public Column() {
  }

  /**
   * limit may be null for a column without a WIP limit; the value is still set and both bounds
   * stay null.
   */
  public Column(String stateName, Entity limit) {
    this.value = this.evalValue(stateName, limit);
    this.min = this.evalMin(stateName, limit);
    this.max = this.evalMax(stateName, limit);
  }

  public String getValue() {
    return value;
  }

  public Integer getMin() {
    return min;
  }

  public Integer getMax() {
    return max;
  }

  /**
   * The column value is the state name as given.
   */
  private String evalValue(String stateName, Entity limit) {
    return stateName;
  }

  private Integer evalMin(String stateName, Entity limit) {
    // The min is read only when the limit exists and has a min; any other case gives null, which
    // omits the element from the output.
    return (!(EntityOperations.equals(limit, null)) && ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) != null ? ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) : null);
  }

  private Integer evalMax(String stateName, Entity limit) {
    // Same rule as evalMin, for the upper bound.
    return (!(EntityOperations.equals(limit, null)) && ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) != null ? ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) : null);
  }
}
