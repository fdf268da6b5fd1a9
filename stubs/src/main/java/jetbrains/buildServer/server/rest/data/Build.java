// Stand-in for the build server REST API data: a build; dates have the form yyyyMMdd'T'HHmmssZ.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "build")
@XmlAccessorType(XmlAccessType.FIELD)
public class Build {
  @XmlAttribute(name = "id")
  public long id;
  @XmlAttribute(name = "number")
  public String number;
  @XmlAttribute(name = "status")
  public String status;
  @XmlAttribute(name = "href")
  public String href;
  @XmlElement(name = "buildType")
  public BuildTypeRef buildType;
  @XmlElement(name = "startDate")
  public String startDate;
  @XmlElement(name = "finishDate")
  public String finishDate;
  @XmlElement(name = "relatedIssues")
  public IssueUsages relatedIssues;
  @XmlElement(name = "changes")
  public Changes changes;
}
