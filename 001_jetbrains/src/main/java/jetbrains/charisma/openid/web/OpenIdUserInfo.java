/*
 * Shows a user's OpenID through the UserInfo plugin point. showInfo is true only when the global
 * OpenIdSettingsImpl settings have OpenID enabled and at least one OpenIdUserData record links to
 * the user. getInfo returns the openId property of the first such record.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OpenIdUserInfo extends UserInfo {
  public OpenIdUserInfo() {
  }

  @Override
  public boolean showInfo(Entity user) {
    return PrimitiveAssociationSemantics.<Boolean>get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null) && !(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))));
  }

  @Override
  public String getInfo(Entity user) {
    return PrimitiveAssociationSemantics.<String>get(QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))), "openId", String.class, null);
  }
}
