/*
 * Admin-menu entry for Ring integration whose visibility is set by the startup listener through
 * setVisible and further limited to users holding the ADMIN_APP permission.
 */
package jetbrains.youtrack.ring.settings;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RingIntegrationMenuItem extends CharismaMenuItem {
  private boolean visible;

  public RingIntegrationMenuItem() {
    super();
  }

  @Override
  public boolean isVisible() {
    // Both conditions must hold, so the visible flag alone never shows the item to a user without
    // application admin rights.
    return visible && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public String getName() {
    // The name is returned unchanged from the base class.
    final Wrappers._T<String> name = new Wrappers._T<String>(super.getName());
    return name.value;
  }

  public static boolean isNotEmpty(final String str) {
    return str != null && str.length() > 0;
  }
}
