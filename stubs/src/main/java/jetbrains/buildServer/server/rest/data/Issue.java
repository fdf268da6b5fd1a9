// Stand-in for the build server REST API data: an issue the build server found mentioned.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "issue")
@XmlAccessorType(XmlAccessType.FIELD)
public class Issue {
  @XmlAttribute(name = "id")
  public String id;
  @XmlAttribute(name = "url")
  public String url;
}
