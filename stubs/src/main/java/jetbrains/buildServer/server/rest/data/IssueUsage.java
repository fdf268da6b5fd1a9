// Stand-in for the build server REST API data: an issue with the changes that mention it.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "issueUsage")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueUsage {
  @XmlElement(name = "issue")
  public Issue issue;
  @XmlElement(name = "changes")
  public Changes changes;
}
