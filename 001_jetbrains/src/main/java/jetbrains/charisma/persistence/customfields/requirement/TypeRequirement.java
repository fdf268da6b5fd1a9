/*
 * JAXB-bound requirement read through getters. The values and fields lists repeat their elements
 * directly, with no wrappers. Each FieldRequirement in fields holds another TypeRequirement, so
 * the requirements nest.
 */
package jetbrains.charisma.persistence.customfields.requirement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a workflow rule expects of a type: its name, whether values are single or many and
 * primitive, the values (of an enumeration) it names, and the fields it reads.
 */
@XmlType(name = "typeRequirement")
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeRequirement {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private boolean multiple;
  @XmlAttribute
  private boolean primitive;
  /**
   * Both lists start empty, so a document with no value or field elements still yields empty
   * iterables rather than null.
   */
  @XmlElement(name = "value")
  private List<String> values = new ArrayList<String>();
  @XmlElement(name = "field")
  private List<FieldRequirement> fields = new ArrayList<FieldRequirement>();

  public TypeRequirement() {
  }

  public String getName() {
    return name;
  }

  public boolean getMultiple() {
    return multiple;
  }

  public boolean getPrimitive() {
    return primitive;
  }

  public Iterable<String> getValues() {
    return values;
  }

  public Iterable<FieldRequirement> getFields() {
    return fields;
  }
}
