// Stand-in for the build server REST API data: a list of build configurations.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "buildTypes")
@XmlAccessorType(XmlAccessType.FIELD)
public class BuildTypes {
  @XmlElement(name = "buildType")
  public List<BuildTypeRef> buildTypes;
}
