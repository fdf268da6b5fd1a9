/*
 * Base XML element for one change inside an event, carrying the changed member's name as an
 * attribute. Subclasses call the event constructor to set it, then add their own data. The
 * XmlSeeAlso list lets JAXB bind each listed subclass wherever a Change appears.
 */
package jetbrains.charisma.eventRest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "change"
)
@XmlType(
  name = "Change"
)
@XmlSeeAlso({AttachmentChange.class, CustomFieldChange.class, IssueLinkChange.class, LegacyChange.class, PermittedGroupChange.class, ProjectChange.class, TagChange.class, LinkChange.class, PropertyChange.class, WorkItemsChange.class})
public class Change {
  @XmlAttribute(
    name = "member"
  )
  private String member;

  public Change() {
  }

  // The no-argument constructor serves JAXB unmarshalling. This one copies the member name
  // straight from the event.
  public Change(jetbrains.charisma.event.Event e) {
    this.member = evalMember(e);
  }

  public String getMember() {
    return member;
  }

  private String evalMember(jetbrains.charisma.event.Event e) {
    return e.getMemberName();
  }
}
