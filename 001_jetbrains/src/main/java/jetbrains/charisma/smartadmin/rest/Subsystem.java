/*
 * XML view of a subsystem: its name, its default assignee's login, and whether it is its project's
 * default subsystem. The project argument is used only for that last check.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "subsystem")
@XmlType(name = "Subsystem")
public class Subsystem {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "defaultAssignee")
  private String defaultAssignee;
  @XmlAttribute(name = "isDefault")
  private boolean isDefault;

  public Subsystem() {
  }

  public Subsystem(Entity subsystem, Entity project) {
    this.name = evalName(subsystem, project);
    this.defaultAssignee = evalDefaultAssignee(subsystem, project);
    this.isDefault = evalIsDefault(subsystem, project);
  }

  public String getName() {
    return this.name;
  }

  public String getDefaultAssignee() {
    return this.defaultAssignee;
  }

  public boolean getIsDefault() {
    return this.isDefault;
  }

  private String evalName(final Entity subsystem, final Entity project) {
    return (String) PrimitiveAssociationSemantics.<String>get(subsystem, "name", String.class, ((String) null));
  }

  /**
   * Only a subsystem of type OwnedField has an owner. Other types, and an OwnedField with no
   * owner, give an empty string, while an owner whose login is unset gives "<no user>".
   */
  private String evalDefaultAssignee(final Entity subsystem, final Entity project) {
    if (DnqUtils._instanceOf(subsystem, "OwnedField")) {
      Entity owner = AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(subsystem, "OwnedField"), "owner");
      return (EntityOperations.equals(owner, null) ? "" : (String) PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>"));
    } else {
      return "";
    }
  }

  private boolean evalIsDefault(final Entity subsystem, final Entity project) {
    // A null project makes this false without a lookup; otherwise the subsystem must be the same
    // entity the service reports as the project's default.
    return (EntityOperations.equals(project, null) ? false : EntityOperations.equals(IssueSubsystemService.getDefaultSubsystem(project), subsystem));
  }
}
