package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class YTypeReference<T extends YType> {
  @XmlAttribute
  @XmlIDREF
  private YType type;
  @XmlElement
  private YCardinality cardinality;

  private String myTypeName;

  public YTypeReference() {
  }

  public YTypeReference(String typeName) {
    setTypeName(typeName);
  }

  public YTypeReference(YType type, YCardinality cardinality) {
    this.type = type;
    this.cardinality = cardinality;
  }

  public YType getType() {
    return type;
  }

  public void setType(YType type) {
    this.type = type;
  }

  public YCardinality getCardinality() {
    return cardinality;
  }

  public void setCardinality(YCardinality cardinality) {
    this.cardinality = cardinality;
  }

  public String getTypeName() {
    return myTypeName;
  }

  private void setTypeName(String typeName) {
    this.myTypeName = typeName;
  }
}
