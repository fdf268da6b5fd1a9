/*
 * Records a change of permitted group as old and new group names in XML attributes. Each side
 * reads only the first entity from the event's removed or added links. That entity is cast to
 * UserGroup and its name property read, with the localized all-users group name passed as the
 * default argument.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "permittedGroup")
@XmlType(name = "PermittedGroupChange")
public class PermittedGroupChange extends Change {
  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  /**
   * No-arg constructor for JAXB; both values stay null until unmarshalled.
   */
  public PermittedGroupChange() {
  }

  public PermittedGroupChange(jetbrains.charisma.event.Event e) {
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
   * Removed links after the first are not reflected in oldValue.
   */
  private String evalOldValue(jetbrains.charisma.event.Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private String evalNewValue(jetbrains.charisma.event.Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }
}
