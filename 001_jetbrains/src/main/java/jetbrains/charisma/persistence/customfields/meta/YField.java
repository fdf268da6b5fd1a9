package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Field")
@XmlAccessorType(XmlAccessType.FIELD)
public class YField extends YMember {

  @XmlElement
  private YTypeReference typeRef;

  @XmlAttribute
  private boolean readOnly;

  public YField() {
  }

  public YField(String name) {
    setName(name);
  }

  public YField(String name, YTypeReference typeRef, boolean isReadonly) {
    setName(name);
    setTypeRef(typeRef);
    this.readOnly = isReadonly;
  }

  public YType getType() {
    return typeRef.getType();
  }

  public YTypeReference getTypeRef() {
    return typeRef;
  }

  public void setTypeRef(YTypeReference typeRef) {
    this.typeRef = typeRef;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean isReadonly) {
    this.readOnly = isReadonly;
  }
}
