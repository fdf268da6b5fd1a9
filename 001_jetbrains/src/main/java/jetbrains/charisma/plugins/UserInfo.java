/*
 * Plugin user-info hook whose base behaviour shows info for every user, returns null text and
 * holds a settable template name.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public class UserInfo {
  private String myTemplateName;

  public UserInfo() {
  }

  public boolean showInfo(Entity user) {
    return true;
  }

  public String getInfo(Entity user) {
    return null;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    this.myTemplateName = value;
  }
}
