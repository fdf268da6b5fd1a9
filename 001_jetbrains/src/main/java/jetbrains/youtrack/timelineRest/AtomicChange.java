/*
 * JAXB view of a single event. The constructor copies the id, timestamp, type name and marshalled
 * change from a SingleEvent. The annotated fields are what get serialized: id and timestamp as XML
 * attributes, type and change as child elements.
 */
package jetbrains.youtrack.timelineRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.SingleEvent;
import jetbrains.charisma.eventRest.Change;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "atomic")
@XmlType(name = "AtomicChange")
public class AtomicChange {
  /**
   * No-argument constructor required by JAXB to create instances when unmarshalling.
   */
  public AtomicChange() {
  }

  public AtomicChange(SingleEvent event) {
    id = evalId(event);
    timestamp = evalTimestamp(event);
    type = evalType(event);
    change = evalChange(event);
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

  public Change getChange() {
    return change;
  }

  @XmlAttribute(name = "id")
  private Long id;

  @XmlAttribute(name = "timestamp")
  private Long timestamp;

  @XmlElement(name = "type")
  private String type;

  @XmlElement(name = "change")
  private Change change;

  private Long evalId(SingleEvent event) {
    return event.getId();
  }

  private Long evalTimestamp(SingleEvent event) {
    return event.getTimestamp();
  }

  private String evalType(SingleEvent event) {
    Entity type = event.getType();
    // An event without a type produces a null type element.
    if (EntityOperations.equals(type, null)) {
      return null;
    }
    final Entity t = type;
    // Link and property modifications are both reported under the MODIFY constant name, so clients
    // see one type for either; any other type reports its own enum constant name.
    if (EntityOperations.equals(t, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(t, EventTypeImpl.MODIFY_PROPERTY.get())) {
      final Entity modify = EventTypeImpl.MODIFY.get();
      return (String) PrimitiveAssociationSemantics.get(modify, "__ENUM_CONST_NAME__", String.class, null);
    } else {
      return (String) PrimitiveAssociationSemantics.get(type, "__ENUM_CONST_NAME__", String.class, null);
    }
  }

  private Change evalChange(SingleEvent event) {
    // The event's category chooses the shape of the Change through its marshall method.
    return event.getCategory().marshall(event);
  }
}
