/*
 * A named <field> element holding a list of string values, each written as its own repeated
 * <value> child.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "field")
@XmlType(name = "MultiField", propOrder = {"name", "value"})
public class MultiField {
  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "value")
  private List<String> value;

  public MultiField() {
  }

  public MultiField(final String name, final Iterable<String> values) {
    this.name = evalName(name, values);
    // Values are gathered into a new ArrayList here, so the iterable is walked once during
    // construction rather than at marshalling time.
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(name, values));
  }

  private String evalName(final String name, final Iterable<String> values) {
    return name;
  }

  private Iterable<String> evalValue(final String name, final Iterable<String> values) {
    return values;
  }
}
