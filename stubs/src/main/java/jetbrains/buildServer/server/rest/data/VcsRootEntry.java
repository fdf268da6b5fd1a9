// Stand-in for the build server REST API data: a VCS root attached to a build configuration.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "vcs-root-entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsRootEntry {
  @XmlAttribute(name = "id")
  public String id;
  @XmlElement(name = "vcs-root")
  public VcsRoot.VcsRootRef vcsRootRef;
}
