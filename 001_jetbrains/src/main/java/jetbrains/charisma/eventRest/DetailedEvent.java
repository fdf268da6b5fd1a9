/*
 * An event element that adds a nested change on top of the base event attributes. The change is
 * produced by the event's category, and IssueEvent extends this with issue details.
 */
package jetbrains.charisma.eventRest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "event"
)
@XmlType(
  name = "DetailedEvent"
)
@XmlSeeAlso({IssueEvent.class})
public class DetailedEvent extends Event {
  @XmlElement(
    name = "change"
  )
  private Change change;

  public DetailedEvent() {
  }

  public DetailedEvent(jetbrains.charisma.event.Event e) {
    super(e);
    this.change = evalChange(e);
  }

  public Change getChange() {
    return change;
  }

  private Change evalChange(jetbrains.charisma.event.Event e) {
    // The event's category chooses which Change subclass describes this event and builds it.
    return e.getCategory().marshall(e);
  }
}
