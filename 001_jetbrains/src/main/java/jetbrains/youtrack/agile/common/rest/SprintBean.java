/*
 * Describes one version of an agile board, optionally paired with its sprint, as a <version>
 * element whose values are all XML attributes. Dates are shifted into the given user time zone and
 * rendered as text with the shared "sprintDate" formatter, so clients receive display strings
 * rather than timestamps. Every value is computed once in the constructor.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

@XmlRootElement(name = "version")
@XmlType(name = "SprintBean")
public class SprintBean {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "start")
  private String start;

  @XmlAttribute(name = "finish")
  private String finish;

  @XmlAttribute(name = "released")
  private boolean released;

  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;

  public SprintBean() {
  }

  public SprintBean(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    this.name = evalName(version, sprint, userTimeZone);
    this.description = evalDescription(version, sprint, userTimeZone);
    this.start = evalStart(version, sprint, userTimeZone);
    this.finish = evalFinish(version, sprint, userTimeZone);
    this.released = evalReleased(version, sprint, userTimeZone);
    this.colorIndex = evalColorIndex(version, sprint, userTimeZone);
  }

  private String evalName(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    return PrimitiveAssociationSemantics.get(version, "name", String.class, null);
  }

  private String evalDescription(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    // An unset description becomes the literal text "<no description>" instead of an absent
    // attribute.
    return PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>");
  }

  private String evalStart(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    // With no sprint, the start attribute is null and JAXB leaves it out; otherwise the sprint's
    // stored start is converted to the user's zone before formatting.
    return EntityOperations.equals(sprint, null) ? null : DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(sprint, "start", null)), userTimeZone), AgileDateFormats.INSTANCE.getFormatter("sprintDate"), null);
  }

  // Without a sprint, the version's release date (if set) is used as the finish date
  private String evalFinish(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    // The release date is compared against null at millisecond-of-second precision, which acts as
    // the unset test: only then is the finish left null. The sprint branch has no such check and
    // formats the sprint's finish directly.
    return (EntityOperations.equals(sprint, null) ? (DateTimeOperations.compare(((Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null)), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? null : DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null)), userTimeZone), AgileDateFormats.INSTANCE.getFormatter("sprintDate"), null)) : DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null)), userTimeZone), AgileDateFormats.INSTANCE.getFormatter("sprintDate"), null));
  }

  private boolean evalReleased(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    // The double cast unboxes the stored Boolean into the primitive field.
    return (boolean) (boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.class, null);
  }

  private Integer evalColorIndex(Entity version, Entity sprint, DateTimeZone userTimeZone) {
    Integer value = null;
    // Zero, whether stored or used as the default for an unset property, means no colour: the
    // value stays null and the attribute is omitted. For example, a stored 4 yields
    // colorIndex="4", while 0 yields no attribute.
    if (PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0) != 0) {
      value = PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public String getStart() {
    return this.start;
  }

  public String getFinish() {
    return this.finish;
  }

  public boolean getReleased() {
    return this.released;
  }

  public Integer getColorIndex() {
    return this.colorIndex;
  }
}
