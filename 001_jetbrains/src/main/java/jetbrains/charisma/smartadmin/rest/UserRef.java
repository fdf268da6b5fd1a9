/*
 * Maps a user entity to a JAXB "user" element that carries its login and a URL built from that
 * login; the entity constructor computes both values once, and the getters return them.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "user")
@XmlType(name = "UserRef")
public class UserRef {

  @XmlAttribute(name = "login")
  private String login;

  @XmlAttribute(name = "url")
  private String url;


  public UserRef() {
  }


  public UserRef(Entity user) {
    login = evalLogin(user);
    url = evalUrl(user);
  }


  public String getLogin() {
    return login;
  }


  public String getUrl() {
    return url;
  }


  private String evalLogin(Entity user) {
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }


  private String evalUrl(Entity user) {
    // Uses the same lookup and "<no user>" default as evalLogin, so the URL is built from the same
    // login value.
    return RestAdminUrls.getUserUrl(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).toString();
  }
}
