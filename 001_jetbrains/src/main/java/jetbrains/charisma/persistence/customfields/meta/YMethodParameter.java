/*
 * JAXB value pairing a parameter name attribute with a nested typeReference element. The type is
 * structured, so it is an element rather than an attribute; only the type has a getter.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A parameter of a method of the workflow meta model: its name and type.
 */
@XmlType(name = "parameter")
@XmlAccessorType(XmlAccessType.FIELD)
public class YMethodParameter {
  @XmlAttribute
  private String name;
  @XmlElement
  private YTypeReference typeReference;

  public YMethodParameter() {
  }

  public YMethodParameter(String name, YTypeReference typeReference) {
    this.name = name;
    this.typeReference = typeReference;
  }

  public YTypeReference getTypeReference() {
    return typeReference;
  }
}
