/*
 * A "fileUrl" XML element that carries a file's url and name as attributes.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "fileUrl")
@XmlType(name = "fileUrl", propOrder = {"name", "url"})
@XmlSeeAlso({})
public class FileUrl {

  @XmlAttribute
  private String url;
  @XmlAttribute
  private String name;

  public FileUrl() {
  }

  // The first argument becomes the url attribute and the second becomes the name attribute.
  public FileUrl(final String value, final String name) {
    this.url = value;
    this.name = name;
  }
}
