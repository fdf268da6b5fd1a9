/*
 * Shows OpenID info for a user only when the global OpenID settings have "enabled" set and at
 * least one OpenIdUserData entity's "user" link equals that user.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class OpenIdUserInfo extends UserInfo {
  @Override
  public boolean showInfo(Entity user) {
    return ((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null)) && !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", user)));
  }
}
