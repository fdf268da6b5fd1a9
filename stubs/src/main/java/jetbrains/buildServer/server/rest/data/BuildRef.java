// Stand-in for the build server REST API data: a build reference.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "build")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildRef {
  @XmlAttribute(name = "id")
  public long id;
  @XmlAttribute(name = "number")
  public String number;
  @XmlAttribute(name = "status")
  public String status;
  @XmlAttribute(name = "buildTypeId")
  public String buildTypeId;
  @XmlAttribute(name = "href")
  public String href;
}
