package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CustomField")
@XmlAccessorType(XmlAccessType.FIELD)
public class YCustomField extends YField {

  public YCustomField() {
  }

  public YCustomField(String name) {
    super(name);
  }

  public YCustomField(String name, YTypeReference typeRef, boolean isReadonly) {
    super(name, typeRef, isReadonly);
  }
}
