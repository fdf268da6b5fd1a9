/*
 * Carries a file's URL and name as the url and name attributes of a <fileUrl> XML element. Both
 * values are stored exactly as passed, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "fileUrl")
@XmlType(name = "FileUrl")
public class FileUrl {
  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "name")
  private String name;


  public FileUrl() {
  }

  public FileUrl(final String url, final String name) {
    this.url = evalUrl(url, name);
    this.name = evalName(url, name);
  }

  public String getUrl() {
    return url;
  }

  public String getName() {
    return name;
  }

  private String evalUrl(final String url, final String name) {
    return url;
  }

  private String evalName(final String url, final String name) {
    return name;
  }
}
