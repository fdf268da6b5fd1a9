// Stand-in for the build server REST API data: a build configuration.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "buildType")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildType {
  @XmlAttribute(name = "id")
  public String id;
  @XmlAttribute(name = "name")
  public String name;
  @XmlAttribute(name = "href")
  public String href;
  @XmlElement(name = "project")
  public ProjectRef project;
  @XmlElement(name = "vcs-root-entries")
  public VcsRootEntries vcsRootEntries;
}
