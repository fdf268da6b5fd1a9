/*
 * Abstract JAXB base for meta-model types. Its name attribute is the XmlID through which IDREF
 * references elsewhere in the same document find the type, so names must be unique.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * A type of the workflow meta model, known by its name; references to it name it.
 */
@XmlType(name = "type")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class YType {
  @XmlAttribute
  @XmlID
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
