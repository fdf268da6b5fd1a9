// Stand-in for the build server REST API data: a change (commit) reference (no root element of its
// own: a change read alone is a Change).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ChangeRef {
  @XmlAttribute(name = "id")
  public long id;
  @XmlAttribute(name = "version")
  public String version;
  @XmlAttribute(name = "href")
  public String href;
  @XmlAttribute(name = "webLink")
  public String webLink;
}
