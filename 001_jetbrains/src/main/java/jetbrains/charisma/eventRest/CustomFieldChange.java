/*
 * Describes a change to a custom field in XML. The field's name and type come from its prototype
 * entity, and the removed and added values are stored as given. Every value is supplied by the
 * caller, not read from the event, except the member name set by the base Change.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "customField"
)
@XmlType(
  name = "CustomFieldChange"
)
public class CustomFieldChange extends Change {
  @XmlAttribute(
    name = "prototype"
  )
  private String prototype;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  @XmlElement(
    name = "removed"
  )
  private List removed;
  @XmlElement(
    name = "added"
  )
  private List added;

  public CustomFieldChange() {
  }

  /**
   * The event goes to the base constructor for the member name. The prototype must be a non-null
   * AbstractCustomFieldPrototype entity, because the type name is read through it.
   */
  public CustomFieldChange(jetbrains.charisma.event.Event e, Entity prototype, List removed, List added) {
    super(e);
    this.prototype = evalPrototype(e, prototype, removed, added);
    this.type = evalType(e, prototype, removed, added);
    this.removed = evalRemoved(e, prototype, removed, added);
    this.added = evalAdded(e, prototype, removed, added);
  }

  public String getPrototype() {
    return prototype;
  }

  public String getType() {
    return type;
  }

  public List getRemoved() {
    return removed;
  }

  public List getAdded() {
    return added;
  }

  private String evalPrototype(jetbrains.charisma.event.Event e, Entity prototype, List removed, List added) {
    // The prototype's "name" property, read as a String.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalType(jetbrains.charisma.event.Event e, Entity prototype, List removed, List added) {
    // The prototype's persistent class resolves the field type entity, and that entity's name is
    // reported. A prototype without a type would fail here.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName();
  }

  private List evalRemoved(jetbrains.charisma.event.Event e, Entity prototype, List removed, List added) {
    // Returns the caller's list reference itself, so later changes to that list show in this
    // object.
    return removed;
  }

  private List evalAdded(jetbrains.charisma.event.Event e, Entity prototype, List removed, List added) {
    return added;
  }
}
