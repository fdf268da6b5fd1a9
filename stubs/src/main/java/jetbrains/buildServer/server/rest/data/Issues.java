// Stand-in for the build server REST API data: a list of issues.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "issues")
@XmlAccessorType(XmlAccessType.FIELD)
public class Issues {
  @XmlElement(name = "issue")
  public List<Issue> issues;
}
