/*
 * Builds a serializable board column from a state value entity and an optional work-in-progress
 * limit entity. The constructor computes all three fields once from the entities. The no-argument
 * constructor leaves every field null, which JAXB needs when binding.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;

@XmlRootElement(name = "column")
@XmlType(name = "Column")
public class Column {
  @XmlElement(name = "value")
  private String value;
  /**
   * Null when there is no limit entity or it sets no minimum; JAXB then omits the element.
   */
  @XmlElement(name = "min")
  private Integer min;
  @XmlElement(name = "max")
  private Integer max;

  public Column() {
  }

  public Column(Entity value, Entity limit) {
    this.value = this.evalValue(value, limit);
    this.min = this.evalMin(value, limit);
    this.max = this.evalMax(value, limit);
  }

  public String getValue() {
    return this.value;
  }

  public Integer getMin() {
    return this.min;
  }

  public Integer getMax() {
    return this.max;
  }

  /**
   * Only the state's name is read; the limit argument plays no part here.
   */
  private String evalValue(Entity value, Entity limit) {
    return PrimitiveAssociationSemantics.get(value, "name", String.class, null);
  }

  private Integer evalMin(Entity value, Entity limit) {
    // A null limit short-circuits before the cast. Otherwise the minimum is read twice, once for
    // the null test and once as the result, so a limit without a minimum also gives null.
    return (!EntityOperations.equals(limit, null) && ((WIPLimitImpl)DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) != null ?
      ((WIPLimitImpl)DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) :
      null
    );
  }

  /**
   * Same rule as evalMin, applied to the limit's maximum.
   */
  private Integer evalMax(Entity value, Entity limit) {
    return (!EntityOperations.equals(limit, null) && ((WIPLimitImpl)DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) != null ?
      ((WIPLimitImpl)DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) :
      null
    );
  }

}
