// Stand-in for the build server REST API data: a page of changes.
package jetbrains.buildServer.server.rest.data;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlRootElement(name = "changes")
@XmlAccessorType(XmlAccessType.FIELD)
public class Changes {
  @XmlAttribute(name = "count")
  public Integer count;
  @XmlAttribute(name = "href")
  public String href;
  @XmlAttribute(name = "nextHref")
  public String nextHref;
  @XmlElement(name = "change")
  public List<ChangeRef> changes;
}
