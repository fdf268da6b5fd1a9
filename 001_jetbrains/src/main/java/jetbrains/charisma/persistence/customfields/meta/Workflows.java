/*
 * Root XML element holding a list of workflows, each written as a workflow element directly under
 * the root, with no inner wrapper element.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The workflows the current user may see.
 */
@XmlRootElement(name = "workflows")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflows {
  @XmlElement(name = "workflow")
  private List<Workflow> workflows;

  public Workflows() {
  }

  public Workflows(List<Workflow> workflows) {
    this.workflows = workflows;
  }
}
