// Stand-in for the build server REST API data: a build configuration reference.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "buildType")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildTypeRef {
  @XmlAttribute(name = "id")
  public String id;
  @XmlAttribute(name = "name")
  public String name;
  @XmlAttribute(name = "href")
  public String href;
  @XmlAttribute(name = "projectId")
  public String projectId;
  @XmlAttribute(name = "projectName")
  public String projectName;
}
