/*
 * Supplies the JetPass login as extra information about a user. It is shown only when JetPass is
 * enabled in the jetpassSettings entity and the user has a linked JetpassUserData record.
 */
package jetbrains.youtrack.jetpass.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class JetpassUserInfo extends UserInfo {
  public JetpassUserInfo() {
  }

  public boolean showInfo(Entity user) {
    return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null) && !EntityOperations.equals(JetpassUserDataImpl.get(user), null);
  }

  public String getInfo(Entity user) {
    // The value is read from the user's linked record, so showInfo should return true before this
    // is called.
    return PrimitiveAssociationSemantics.get(JetpassUserDataImpl.get(user), "login", String.class, null);
  }
}
