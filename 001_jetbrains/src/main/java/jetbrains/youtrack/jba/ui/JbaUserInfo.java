/*
 * Adds a per-user info entry that shows the JBA login linked to a user.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

public class JbaUserInfo extends UserInfo {
  public JbaUserInfo() {
    super();
  }

  public boolean showInfo(Entity user) {
    // Shown only when the global JBA settings are enabled and at least one JbaUserData record
    // links to the user. The && skips the query when the feature is disabled.
    return PrimitiveAssociationSemantics.<Boolean>get(JbaServerSettingsImpl.GLOBAL.get(), "enabled", Boolean.class, null) && !QueryOperations.isEmpty(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user)));
  }

  public String getInfo(Entity user) {
    // If several JbaUserData records link to the user, the login comes from the first one the
    // query returns.
    return PrimitiveAssociationSemantics.<String>get(QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", user))), "login", String.class, null);
  }
}
