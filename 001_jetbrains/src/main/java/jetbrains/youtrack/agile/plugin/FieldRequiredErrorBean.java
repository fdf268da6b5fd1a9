/*
 * Carries a workflow's field-required failure to the client as an XML error element; with field
 * access, each public field becomes a child element.
 */
package jetbrains.youtrack.agile.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;

/**
 * The answer (412) when a workflow requires a field that an agile board action left empty: the
 * message, the field, and the command that would do the action once the field is given.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldRequiredErrorBean {
  public String message;
  public String field;
  public String command;

  /**
   * JAXB needs the no-argument constructor to build the bean.
   */
  public FieldRequiredErrorBean() {
  }

  public FieldRequiredErrorBean(FieldRequiredException e) {
    // Leaves command null, for failures that have no command to offer.
    this(e, null);
  }

  public FieldRequiredErrorBean(FieldRequiredException e, String command) {
    this.message = e.getMessage();
    this.field = e.getFieldName();
    this.command = command;
  }
}
