// Stand-in for the build server REST API data: a project reference.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectRef {
  @XmlAttribute(name = "id")
  public String id;
  @XmlAttribute(name = "name")
  public String name;
  @XmlAttribute(name = "href")
  public String href;
}
