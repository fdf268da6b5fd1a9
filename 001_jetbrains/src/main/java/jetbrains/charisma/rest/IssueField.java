/*
 * Base XML type for a named issue field, with the name written as an attribute. XmlSeeAlso
 * registers the listed subclasses, so JAXB can bind them wherever IssueField is the declared type.
 * evalName returns its argument unchanged.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "IssueField"
)
@XmlSeeAlso({
  SingleField.class, 
  LinkField.class, 
  MultiField.class, 
  CustomFieldValue.class, 
  AttachmentField.class, 
  ChangeField.class, 
  LinkChangeField.class, 
  AttachmentChangeField.class, 
  MultiUserField.class})
public class IssueField {
  @XmlAttribute(name = "name")
  private String name;

  public IssueField() {
  }

  public IssueField(final String name) {
    this.name = evalName(name);
  }

  public String getName() {
    return name;
  }

  private String evalName(String name) {
    return name;
  }
}
