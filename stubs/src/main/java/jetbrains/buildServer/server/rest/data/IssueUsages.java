// Stand-in for the build server REST API data: the issues related to a build.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "issuesUsages")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueUsages {
  @XmlAttribute(name = "href")
  public String href;
  @XmlElement(name = "issueUsage")
  public List<IssueUsage> issueUsage;
}
