/*
 * Abstract JAXB base holding the name attribute shared by members. XmlSeeAlso adds YField and
 * YMethod to the JAXB context even when only this base class is named.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A field or method of a class of the workflow meta model.
 */
@XmlType(name = "member")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({YField.class, YMethod.class})
public abstract class YMember {
  @XmlAttribute
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
