/*
 * JAXB-mapped bundle with a name attribute, a wrapped list of value strings and a REST path
 * attribute. The values and path are set after construction.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * A bundle of custom field values as the workflow editor sees it: its name (by which fields refer
 * to it), its values and the REST path of its kind of bundle.
 */
@XmlType(name = "bundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class YBundle {
  /**
   * As an XmlID the name must be unique among all IDs in one document, because IDREF references
   * elsewhere resolve to the bundle by this string.
   */
  @XmlAttribute
  @XmlID
  private String name;
  /**
   * Values are nested in a values wrapper, one value element each; a null list writes nothing.
   */
  @XmlElement(name = "value")
  @XmlElementWrapper
  private List<String> values;
  @XmlAttribute
  private String bundleTypeRestPath;

  public YBundle() {
  }

  public YBundle(String name) {
    this.name = name;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }

  public void setBundleTypeRestPath(String bundleTypeRestPath) {
    this.bundleTypeRestPath = bundleTypeRestPath;
  }
}
