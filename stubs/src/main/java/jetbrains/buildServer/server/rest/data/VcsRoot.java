// Stand-in for the build server REST API data: a VCS root.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "vcs-root")
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsRoot {
  @XmlAttribute(name = "id")
  public String id;
  @XmlAttribute(name = "name")
  public String name;
  @XmlAttribute(name = "vcsName")
  public String vcsName;
  @XmlAttribute(name = "href")
  public String href;

  @XmlRootElement(name = "vcs-root")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class VcsRootRef {
    @XmlAttribute(name = "id")
    public String id;
    @XmlAttribute(name = "name")
    public String name;
    @XmlAttribute(name = "href")
    public String href;
  }
}
