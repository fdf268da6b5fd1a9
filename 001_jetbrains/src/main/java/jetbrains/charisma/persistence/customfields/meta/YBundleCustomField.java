package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BundleCustomField")
@XmlAccessorType(XmlAccessType.FIELD)
public class YBundleCustomField extends YCustomField {
  @XmlAttribute
  @XmlIDREF
  private YBundle bundle;

  public YBundleCustomField() {}

  public YBundleCustomField(String name, YTypeReference typeRef, boolean isReadonly) {
    super(name, typeRef, isReadonly);
  }

  public YBundleCustomField(String name) {
    super(name);
  }

  public YBundle getBundle() {
    return bundle;
  }

  public void setBundle(YBundle bundle) {
    this.bundle = bundle;
  }
}
