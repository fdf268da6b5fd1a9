/*
 * Maps a persisted work item entity to a "workItem" XML element. The element has its REST URL as
 * an attribute, and its id, date, duration, description, author and optional work type as child
 * elements. Values are read once in the constructor. The URL comes from RestIssueWorkItemService
 * and the id from RestUtil, so both follow the same rules as the rest of the REST layer.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.URI;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "workItem")
@XmlType(name = "WorkItem")
public class WorkItem {

  @XmlAttribute(name = "url")
  private URI url;
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "date")
  private Long date;
  @XmlElement(name = "duration")
  private Integer duration;
  @XmlElement(name = "description")
  private String description;
  @XmlElement(name = "author")
  private UserRef author;
  @XmlElement(name = "worktype")
  private WorkItemType worktype;

  /**
   * Empty constructor that JAXB needs to create instances. All fields stay null.
   */
  public WorkItem() {
  }

  public WorkItem(final Entity item) {
    url = evalUrl(item);
    id = evalId(item);
    date = evalDate(item);
    duration = evalDuration(item);
    description = evalDescription(item);
    author = evalAuthor(item);
    worktype = evalWorktype(item);
  }

  private URI evalUrl(final Entity item) {
    return RestIssueWorkItemService.getUri(item);
  }

  private String evalId(final Entity item) {
    return RestUtil.getWorkItemId(item);
  }

  private Long evalDate(final Entity item) {
    // The date is read as a raw Long with a null default, so it stays null when the property is
    // not set.
    return (Long) PrimitiveAssociationSemantics.get(item, "date", null);
  }

  private Integer evalDuration(final Entity item) {
    // Null rather than zero when the item has no stored duration.
    return (Integer) PrimitiveAssociationSemantics.get(item, "duration", Integer.class, null);
  }

  private String evalDescription(final Entity item) {
    // The description is stored as a blob and read back as a string.
    return PrimitiveAssociationSemantics.getBlobAsString(item, "description");
  }

  private UserRef evalAuthor(final Entity item) {
    // The author link is wrapped in a UserRef reference.
    return new UserRef(AssociationSemantics.getToOne(item, "author"));
  }

  private WorkItemType evalWorktype(final Entity item) {
    // The work type is optional. A missing "type" link leaves worktype null, and JAXB then omits
    // the element.
    return EntityOperations.equals(AssociationSemantics.getToOne(item, "type"), null) ? null : new WorkItemType(AssociationSemantics.getToOne(item, "type"));
  }

  public URI getUrl() {
    return url;
  }

  public String getId() {
    return id;
  }

  public Long getDate() {
    return date;
  }

  public Integer getDuration() {
    return duration;
  }

  public String getDescription() {
    return description;
  }

  public UserRef getAuthor() {
    return author;
  }

  public WorkItemType getWorktype() {
    return worktype;
  }

}
