/*
 * Carries an issue state's name and resolved flag, both written as attributes of a state element;
 * the empty constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An issue state and whether it resolves the issue.
 */
@XmlRootElement(
  name = "state"
)
@XmlType(
  name = "State"
)
public class State {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "resolved"
  )
  private boolean resolved;

  public State() {
  }

  public State(String name, boolean resolved) {
    this.name = name;
    this.resolved = resolved;
  }

  public String getName() {
    return name;
  }

  public boolean isResolved() {
    return resolved;
  }
}
