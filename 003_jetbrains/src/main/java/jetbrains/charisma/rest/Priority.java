/*
 * A <priority> element that pairs a name with an integer priority, both written as attributes.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "priority")
@XmlType(name = "priority", propOrder = {"priority", "name"})
@XmlSeeAlso({})
public class Priority {
  @XmlAttribute
  private String name;

  @XmlAttribute
  private int priority;

  public Priority() {
  }

  // Plain value holder with no checks on the name or the number.
  public Priority(final String name, final int priority) {
    final String nameCopy = name;
    this.name = nameCopy;
    final int priorityCopy = priority;
    this.priority = priorityCopy;
  }
}
