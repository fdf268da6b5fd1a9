/*
 * Base JAXB form of swimlane settings: a custom field reference plus a list of value strings, both
 * taken from constructor arguments. XmlSeeAlso registers the issue-based and attribute-based
 * subtypes with the JAXB context so that instances of them can be bound too.
 */
package jetbrains.youtrack.agile.common.restAPI;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "swimlaneSettings")
@XmlType(name = "SwimlaneSettings")
@XmlSeeAlso({IssueBasedSwimlaneSettings.class, AttributeBasedSwimlaneSettings.class})
public class SwimlaneSettings {

  @XmlElement(name = "field")
  private CustomFieldPrototypeRef field;
  @XmlElement(name = "value")
  @XmlElementWrapper(name = "values")
  private List<String> value;


  public SwimlaneSettings() {
  }

  public SwimlaneSettings(Entity field, Iterable<String> values) {
    this.field = evalField(field, values);
    // The values are copied into a new ArrayList, so later changes to the passed iterable do not
    // affect this object; an empty iterable gives an empty list.
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(field, values));
  }

  public CustomFieldPrototypeRef getField() {
    return field;
  }

  public List<String> getValue() {
    return value;
  }

  private CustomFieldPrototypeRef evalField(Entity field, Iterable<String> values) {
    return new CustomFieldPrototypeRef(field);
  }

  private Iterable<String> evalValue(Entity field, Iterable<String> values) {
    return values;
  }
}
