/*
 * JAXB data object holding a column's ordinal and its visibility, written under the root element
 * AgileStateSettings.
 */
package jetbrains.youtrack.agile.common.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "AgileStateSettings")
@XmlType(name = "AgileColumnSettings")
public class AgileColumnSettings {
  @XmlElement(name = "ordinal") private int ordinal;
  @XmlElement(name = "visible") private boolean visible;

  /**
   * JAXB needs this no-argument constructor to create the object before it fills the fields.
   */
  public AgileColumnSettings() {
  }

  public AgileColumnSettings(int ordinal, boolean visible) {
    // Both eval helpers return their inputs unchanged, so new AgileColumnSettings(2, false) stores
    // ordinal 2 and visible false.
    this.ordinal = evalOrdinal(ordinal, visible);
    this.visible = evalVisible(ordinal, visible);
  }

  public int getOrdinal() {
    return ordinal;
  }

  public boolean getVisible() {
    return visible;
  }

  private int evalOrdinal(int ordinal, boolean visible) {
    return ordinal;
  }

  private boolean evalVisible(int ordinal, boolean visible) {
    return visible;
  }
}
