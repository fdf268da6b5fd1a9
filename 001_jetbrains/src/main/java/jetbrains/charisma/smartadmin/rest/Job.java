/*
 * Copies the name and group of an execution job into a JAXB job element, with both as attributes.
 * The values are fixed at construction, and the no-argument constructor leaves them null for JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "job")
@XmlType(name = "Job")
public class Job {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "group")
  private String group;

  public Job() {
  }

  public Job(jetbrains.exodus.core.execution.Job j) {
    name = evalName(j);
    group = evalGroup(j);

  }

  public String getName() {
    return name;
  }

  public String getGroup() {
    return group;
  }

  private String evalName(jetbrains.exodus.core.execution.Job j) {
    return j.getName();
  }

  private String evalGroup(jetbrains.exodus.core.execution.Job j) {
    return j.getGroup();
  }
}
