// Stand-in for the build server REST API data: a file of a change.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileChange {
  @XmlAttribute(name = "file")
  public String fileName;
  @XmlAttribute(name = "before-revision")
  public String beforeRevision;
  @XmlAttribute(name = "after-revision")
  public String afterRevision;
  @XmlAttribute(name = "relative-file")
  public String relativeFileName;
}
