/*
 * Wraps an issue tag's name so JAXB writes it as the text of a tag element; the empty constructor
 * serves JAXB.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

/**
 * A tag of an issue, written as its name.
 */
@XmlRootElement(
  name = "tag"
)
@XmlType(
  name = "IssueTag"
)
public class IssueTag {
  @XmlValue
  private String value;

  public IssueTag() {
  }

  public IssueTag(Entity tag) {
    // The null fourth argument is the fallback when the name is unset, so value may stay null.
    this.value = PrimitiveAssociationSemantics.get(tag, "name", String.class, null);
  }

  public String getValue() {
    return value;
  }
}
