/*
 * Exposes a user's Ring login as profile info: it is shown only when Ring is enabled in the
 * "ringSettings" bean and the user has Ring data.
 */
package jetbrains.youtrack.ring.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RingUserInfo extends UserInfo {
  public RingUserInfo() {
  }

  public boolean showInfo(Entity user) {
    // Because of the short-circuit &&, the user's Ring data is looked up only when the enabled
    // flag is true.
    return PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "enabled", Boolean.class, null) && !(EntityOperations.equals(RingUserDataImpl.get(user), null));
  }

  public String getInfo(Entity user) {
    return PrimitiveAssociationSemantics.get(RingUserDataImpl.get(user), "login", String.class, null);
  }
}
