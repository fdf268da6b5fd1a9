// Stand-in for the build server REST API data: a user.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlAttribute;

@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class User {
  @XmlAttribute(name = "id")
  public long id;
  @XmlAttribute(name = "username")
  public String username;
  @XmlAttribute(name = "name")
  public String name;
  @XmlAttribute(name = "email")
  public String email;
}
