/*
 * Converts a persisted agile-board column entity into a JAXB "state" element. Its text is the
 * column's presentation and its optional colorIndex attribute comes from the entity; both are
 * computed once in the entity constructor and only read afterwards.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;

@XmlRootElement(name = "state")
@XmlType(name = "AgileColumnBean")
public class AgileColumnBean {

  /**
   * Held as a boxed Integer so it can be null when the stored index is zero, letting JAXB leave
   * the attribute out.
   */
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  @XmlValue
  private String value;

  public AgileColumnBean() {
    // reflection
  }

  public AgileColumnBean(Entity state) {
    this.colorIndex = evalColorIndex(state);
    this.value = evalValue(state);
  }

  public Integer getColorIndex() {
    return this.colorIndex;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Keeps the stored index only when it differs from zero; e.g. stored 3 gives 3, stored 0 gives
   * null.
   */
  private Integer evalColorIndex(Entity state) {
    Integer value = null;
    if ((Integer) PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, null) != 0) {
      value = (Integer) PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, null);
    }
    return value;
  }

  /**
   * Asks the AgileColumn persistent class for the display text.
   */
  private String evalValue(Entity state) {
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(state, "AgileColumn")).getPresentation(state);
  }
}
