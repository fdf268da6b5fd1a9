/*
 * Serializes an issue field change as a field element that carries its name and oldValue and
 * newValue string lists. The constructor copies both iterables into new lists in their given
 * order. The no-argument constructor leaves both lists null for XML binding.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * A changed field of an issue change: the values before and after, as text.
 */
@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "ChangeField"
)
public class ChangeField extends IssueField {
  @XmlElement(
    name = "oldValue"
  )
  private List<String> oldValue;
  @XmlElement(
    name = "newValue"
  )
  private List<String> newValue;

  public ChangeField() {
    super();
  }

  public ChangeField(String name, Iterable<String> oldValues, Iterable<String> newValues) {
    super(name);
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<String>(), oldValues);
    this.newValue = ListSequence.fromListWithValues(new ArrayList<String>(), newValues);
  }

  public List<String> getOldValue() {
    return oldValue;
  }

  public List<String> getNewValue() {
    return newValue;
  }
}
