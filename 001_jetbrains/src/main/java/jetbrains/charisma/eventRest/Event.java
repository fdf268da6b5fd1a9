/*
 * Base XML element for an event: id, timestamp, type name and the author's external user id, all
 * read from a domain event in its constructor. DetailedEvent and CompactEvent extend it, and
 * XmlSeeAlso lets JAXB bind them as events.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

@XmlRootElement(
  name = "event"
)
@XmlType(
  name = "Event"
)
@XmlSeeAlso({DetailedEvent.class, CompactEvent.class})
public class Event {
  @XmlAttribute(
    name = "id"
  )
  private Long id;
  @XmlAttribute(
    name = "timestamp"
  )
  private Long timestamp;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  @XmlAttribute(
    name = "authorId"
  )
  private String authorId;

  public Event() {
  }

  public Event(jetbrains.charisma.event.Event e) {
    this.id = evalId(e);
    this.timestamp = evalTimestamp(e);
    this.type = evalType(e);
    this.authorId = evalAuthorId(e);
  }

  public Long getId() {
    return id;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public String getAuthorId() {
    return authorId;
  }

  private Long evalId(jetbrains.charisma.event.Event e) {
    return e.getId();
  }

  private Long evalTimestamp(jetbrains.charisma.event.Event e) {
    return e.getTimestamp();
  }

  private String evalType(jetbrains.charisma.event.Event e) {
    Entity type = e.getType();
    // A null type gives a null attribute. MODIFY_LINK and MODIFY_PROPERTY are both reported under
    // MODIFY's enum constant name, so clients see one modify type. Every other type reports its
    // own constant name.
    return (EntityOperations.equals(type, null) ? null : (EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get()) ? ((String) PrimitiveAssociationSemantics.get(EventTypeImpl.MODIFY.get(), "__ENUM_CONST_NAME__", String.class, null)) : ((String) PrimitiveAssociationSemantics.get(type, "__ENUM_CONST_NAME__", String.class, null))));
  }

  private String evalAuthorId(jetbrains.charisma.event.Event e) {
    // The author is mapped to its Ring user data, and that record's ringUserId property becomes
    // the attribute.
    return (String) PrimitiveAssociationSemantics.get(RingUserDataImpl.get(e.getAuthor()), "ringUserId", String.class, null);
  }
}
