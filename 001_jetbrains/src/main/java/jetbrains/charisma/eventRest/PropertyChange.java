/*
 * Records a scalar property change as old and new string values in XML attributes. Each value is
 * converted with toString, and RestUtil strips the characters XML cannot carry.
 */
package jetbrains.charisma.eventRest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.RestUtil;

@XmlRootElement(name = "property")
@XmlType(name = "PropertyChange")
public class PropertyChange extends Change {
  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  public PropertyChange() {
  }

  public PropertyChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.oldValue = evalOldValue(e);
    this.newValue = evalNewValue(e);
  }

  public String getOldValue() {
    return this.oldValue;
  }

  public String getNewValue() {
    return this.newValue;
  }

  /**
   * A null old value stays null, so JAXB leaves the attribute out of the XML; a non-null Integer 5
   * becomes "5".
   */
  private String evalOldValue(jetbrains.charisma.event.Event e) {
    Comparable value = e.getOldPropertyValue();
    return value == null ? null : RestUtil.removeInvalidXmlChars(value.toString());
  }

  /**
   * Same rule for the new value.
   */
  private String evalNewValue(jetbrains.charisma.event.Event e) {
    Comparable value = e.getNewPropertyValue();
    return value == null ? null : RestUtil.removeInvalidXmlChars(value.toString());
  }
}
