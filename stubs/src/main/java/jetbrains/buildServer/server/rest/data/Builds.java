// Stand-in for the build server REST API data: a list of builds.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "builds")
@XmlAccessorType(XmlAccessType.FIELD)
public class Builds {
  @XmlAttribute(name = "count")
  public Integer count;
  @XmlAttribute(name = "nextHref")
  public String nextHref;
  @XmlElement(name = "build")
  public List<BuildRef> builds;
}
