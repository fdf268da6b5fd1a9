/*
 * JAXB-mapped value for one workflow. The scalar details become XML attributes and each rule
 * becomes a nested rule element. Fields are bound directly, with no getters, and rules are
 * attached after construction through setRules.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A workflow as the workflow editor lists it: name, whether it is read only, when and by whom it
 * was last updated, and its rules.
 */
@XmlType(name = "workflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private Boolean readOnly;
  @XmlAttribute
  private Long updated;
  @XmlAttribute
  private String updatedBy;
  @XmlElement(name = "rule")
  private List<WorkflowRule> rules;

  public Workflow() {
  }

  public Workflow(String name, Boolean readOnly, Long updated, String updatedBy) {
    this.name = name;
    this.readOnly = readOnly;
    this.updated = updated;
    this.updatedBy = updatedBy;
  }

  /**
   * Until this is called the list is null, and then no rule elements are written.
   */
  public void setRules(List<WorkflowRule> rules) {
    this.rules = rules;
  }
}
