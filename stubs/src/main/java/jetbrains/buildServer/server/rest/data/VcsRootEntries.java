// Stand-in for the build server REST API data: the VCS roots of a build configuration.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "vcs-root-entries")
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsRootEntries {
  @XmlElement(name = "vcs-root-entry")
  public List<VcsRootEntry> vcsRootAssignments;
}
