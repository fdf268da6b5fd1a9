// Stand-in for the build server REST API data: a change (commit); the date has the form yyyyMMdd'T'HHmmssZ.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "change")
@XmlAccessorType(XmlAccessType.FIELD)
public class Change extends ChangeRef {
  @XmlAttribute(name = "username")
  public String username;
  @XmlAttribute(name = "date")
  public String date;
  @XmlAttribute(name = "displayVersion")
  public String displayVersion;
  @XmlElement(name = "comment")
  public String comment;
  @XmlElement(name = "user")
  public UserRef user;
  @XmlElement(name = "files")
  public FileChanges fileChanges;
}
