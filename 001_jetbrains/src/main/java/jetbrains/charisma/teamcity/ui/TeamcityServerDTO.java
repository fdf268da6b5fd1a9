/*
 * Holds the editable fields of a TeamCity server connection: URL, login, password, SSL key link
 * and two timeouts. The entity constructor copies these out of an existing server. getOrCreate
 * writes them back to that server, or to a newly constructed one when the holder was made without
 * an entity.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;

public class TeamcityServerDTO {
  private Entity myServer;
  private String myUrl;
  private String myLogin;
  private String myPassword;
  private Entity mySslKey;
  private int mySocketTimeOut;
  private int myReadTimeOut;

  /**
   * Keeps the source entity, so getOrCreate later updates it in place instead of creating a new
   * server.
   */
  public TeamcityServerDTO(Entity server) {
    this.setServer(server);
    this.setUrl((String)PrimitiveAssociationSemantics.get(server, "url", String.class, null));
    this.setLogin((String)PrimitiveAssociationSemantics.get(server, "login", String.class, null));
    this.setPassword((String)PrimitiveAssociationSemantics.get(server, "password", String.class, null));
    this.setSslKey(AssociationSemantics.getToOne(server, "sslKey"));
    this.setSocketTimeOut((Integer)PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null));
    this.setReadTimeOut((Integer)PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null));
  }

  /**
   * No entity is kept, so getOrCreate will construct a new server; both timeouts start at 30.
   */
  public TeamcityServerDTO() {
    this.setSocketTimeOut(30);
    this.setReadTimeOut(30);
  }

  /**
   * Every field except password is always overwritten; the password is written only when
   * non-empty, so a new server given an empty password is left without one.
   */
  public Entity getOrCreate() {
    Entity s = (EntityOperations.equals(this.getServer(), null)) ? TeamcityServerImpl.constructor() : this.getServer();
    PrimitiveAssociationSemantics.set(s, "url", this.getUrl(), String.class);
    PrimitiveAssociationSemantics.set(s, "login", this.getLogin(), String.class);
    // an empty password keeps the stored one
    if(isNotEmpty(this.getPassword())) {
      PrimitiveAssociationSemantics.set(s, "password", this.getPassword(), String.class);
    }
    // The SSL key link is set even when it is null.
    DirectedAssociationSemantics.setToOne(s, "sslKey", this.getSslKey());
    PrimitiveAssociationSemantics.set(s, "socketTimeOut", this.getSocketTimeOut(), Integer.class);
    PrimitiveAssociationSemantics.set(s, "readTimeOut", this.getReadTimeOut(), Integer.class);
    return s;
  }

  private Entity getServer() {
    return myServer;
  }

  private void setServer(Entity value) {
    this.myServer = value;
  }

  public String getUrl() {
    return myUrl;
  }

  public void setUrl(String value) {
    this.myUrl = value;
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String value) {
    this.myLogin = value;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String value) {
    this.myPassword = value;
  }

  public Entity getSslKey() {
    return mySslKey;
  }

  public void setSslKey(Entity value) {
    this.mySslKey = value;
  }

  public int getSocketTimeOut() {
    return mySocketTimeOut;
  }

  public void setSocketTimeOut(int value) {
    this.mySocketTimeOut = value;
  }

  public int getReadTimeOut() {
    return myReadTimeOut;
  }

  public void setReadTimeOut(int value) {
    this.myReadTimeOut = value;
  }

  /**
   * '\0' widens to int 0, so this is true only for a non-null string of length at least 1; null is
   * treated as length 0.
   */
  public static boolean isNotEmpty(String text) {
    return '\0' < (null != text ? text.length() : 0);
  }
}
