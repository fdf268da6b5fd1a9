/*
 * Serializes a named issue field that holds several users, wrapping each user entity as a
 * UserFieldValue in the given order. The field name goes straight to IssueField, so any multi-user
 * field can use this class. The no-argument constructor leaves value null.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "MultiUserField"
)
public class MultiUserField extends IssueField {
  @XmlElement(
    name = "value"
  )
  private List<UserFieldValue> value;

  public MultiUserField() {
    super();
  }

  public MultiUserField(String name, Iterable<Entity> users) {
    super(name);
    this.value = ListSequence.fromListWithValues(new ArrayList<UserFieldValue>(), evalValue(name, users));
  }

  public List<UserFieldValue> getValue() {
    return value;
  }

  /**
   * The name parameter is not used here. Each user maps to exactly one value, so an empty users
   * iterable gives an empty list.
   */
  private Iterable<UserFieldValue> evalValue(String name, Iterable<Entity> users) {
    return Sequence.<Entity>fromIterable(users).select(new ISelector<Entity, UserFieldValue>() {
      public UserFieldValue select(Entity it) {
        return new UserFieldValue(it);
      }
    });
  }
}
